/*
 * Collects a name, an optional note, a watering interval and a cover, then inserts a PlantEntity
 * through LocalDataRepository. The insert's change bump refreshes observed plant lists. The screen
 * then finishes with RESULT_OK.
 */
package com.example.androidemptyproject.ui.plant

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.PlantImageStorage
import kotlinx.coroutines.launch

/** 添加植物：名称必填，备注、浇水间隔与封面可选。 */
class AddPlantActivity : AppCompatActivity() {

    /**
     * Null means no cover was picked, and the plant is saved without one.
     */
    private var coverUri: String? = null
    private lateinit var ivCover: ImageView

    private val pickCover = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Prefers the copy returned by PlantImageStorage and falls back to the raw content URI
        // string when that returns null.
        coverUri = PlantImageStorage.persistImage(this, uri) ?: uri.toString()
        ivCover.load(coverUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_plant)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        ivCover = findViewById(R.id.iv_cover)
        ivCover.setOnClickListener { pickCover.launch("image/*") }

        val local = LocalDataRepository(this)
        findViewById<View>(R.id.btn_save).setOnClickListener {
            val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "请填写植物名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val note = findViewById<EditText>(R.id.et_note).text.toString().trim()
            // Blank or non-numeric input gives null, which defaults to 3 days below. Values under
            // 1 are raised to 1, so 0 or -5 both become 1.
            val interval = findViewById<EditText>(R.id.et_interval).text.toString().toIntOrNull()
            // The button is disabled only after validation passes, so a rejected tap leaves it
            // usable while a second valid tap cannot insert twice.
            if (!it.isEnabled) return@setOnClickListener
            it.isEnabled = false
            lifecycleScope.launch {
                // Note is stored as null rather than an empty string when left blank.
                local.addPlant(
                    PlantEntity(
                        name = name,
                        note = note.ifEmpty { null },
                        coverUri = coverUri,
                        waterIntervalDays = interval?.coerceAtLeast(1) ?: 3
                    )
                )
                Toast.makeText(this@AddPlantActivity, "已添加 $name", Toast.LENGTH_SHORT).show()
                // RESULT_OK is set only after the insert has finished.
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
