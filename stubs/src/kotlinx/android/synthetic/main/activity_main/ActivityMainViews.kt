// Stand-in for kotlinx.android.synthetic.main.activity_main.* (the Gradle-only Kotlin Android
// Extensions plugin, which generates view properties for layout activity_main): the six views
// MainActivity reads, each found by its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import se.dormerex.magicaldocument.R

val Activity.loadingView: View get() = findViewById(R.id.loadingView)
val Activity.navigation: BottomNavigationView get() = findViewById(R.id.navigation)
val Activity.titleText: TextView get() = findViewById(R.id.titleText)
val Activity.addPackageButton: ImageButton get() = findViewById(R.id.addPackageButton)
val Activity.packageList: RecyclerView get() = findViewById(R.id.packageList)
val Activity.profileButton: ImageButton get() = findViewById(R.id.profileButton)
