package se.dormerex.assa.screens.main.fragments.documents
