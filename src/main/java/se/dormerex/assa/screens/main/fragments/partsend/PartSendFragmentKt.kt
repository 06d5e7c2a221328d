package se.dormerex.assa.screens.main.fragments.partsend
