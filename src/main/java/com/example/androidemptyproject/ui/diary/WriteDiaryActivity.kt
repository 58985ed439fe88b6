/*
 * Form for creating a diary entry with a required title, optional content, an optional photo and a
 * single plant status. The photo URI and chosen status live in two fields, imageUri and
 * selectedStatus. The picker callback, the chips and the clear button update them, and they are
 * read only when Save is tapped. Save needs a non-blank title, disables itself, and writes a
 * DiaryEntity through LocalDataRepository in a coroutine. It then shows a toast and closes.
 */
package com.example.androidemptyproject.ui.diary

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.util.PlantImageStorage
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

class WriteDiaryActivity : AppCompatActivity() {

    /**
     * Holds the copy from persistImage when that succeeds, or else the picker's URI string; null
     * means no photo, which also lets a tap on the photo card open the picker.
     */
    private var imageUri: String? = null
    private var selectedStatus: String? = null
    private lateinit var ivPhoto: ImageView
    private lateinit var tvPhotoHint: TextView
    private lateinit var btnClearPhoto: TextView
    private lateinit var chipStatus: ChipGroup

    /**
     * Activity result launchers must be registered before the activity starts, hence the property
     * initializer; a cancelled pick delivers null and changes nothing.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        applyPickedImage(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_diary)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        ivPhoto = findViewById(R.id.iv_photo)
        tvPhotoHint = findViewById(R.id.tv_photo_hint)
        btnClearPhoto = findViewById(R.id.btn_clear_photo)
        chipStatus = findViewById(R.id.chip_status)
        val photoCard = findViewById<View>(R.id.photo_card)

        bindStatusChips()

        // The picker only opens while no photo is set, so to replace a photo the user clears it
        // first.
        photoCard.setOnClickListener {
            if (imageUri == null) {
                pickImage.launch("image/*")
            }
        }

        btnClearPhoto.setOnClickListener { clearPhoto() }

        val local = LocalDataRepository(this)
        findViewById<TextView>(R.id.btn_save).setOnClickListener {
            // Both fields are trimmed, so a title made only of spaces counts as empty and is
            // rejected.
            val title = findViewById<EditText>(R.id.et_title).text.toString().trim()
            val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
            if (title.isEmpty()) {
                Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled while saving, so a second tap stores no duplicate.
            if (!it.isEnabled) return@setOnClickListener
            it.isEnabled = false
            // The toast and finish run only after addDiary returns.
            lifecycleScope.launch {
                local.addDiary(
                    DiaryEntity(
                        title = title,
                        content = content,
                        imageUri = imageUri,
                        plantStatus = selectedStatus
                    )
                )
                Toast.makeText(this@WriteDiaryActivity, R.string.diary_saved_toast, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * removeAllViews clears any chips already in the group, so each option from
     * DiaryPlantStatus.options appears once. Each chip stores its status key in tag, which the
     * listener reads back.
     */
    private fun bindStatusChips() {
        chipStatus.removeAllViews()
        for ((status, labelRes) in DiaryPlantStatus.options) {
            val chip = Chip(this).apply {
                text = getString(labelRes)
                isCheckable = true
                tag = status
                chipStrokeWidth = resources.getDimension(R.dimen.space_xs)
                setChipStrokeColorResource(R.color.hairline_divider)
                chipCornerRadius = resources.getDimension(R.dimen.radius_button)
                // An uncheck clears selectedStatus only if the field still holds this chip's key.
                // For example, if chip B was checked and set the field, a later uncheck of chip A
                // leaves B's key in place whatever order the callbacks arrive in.
                setOnCheckedChangeListener { button, checked ->
                    val s = button.tag as? String
                    if (checked) {
                        selectedStatus = s
                    } else if (selectedStatus == s) {
                        selectedStatus = null
                    }
                }
            }
            chipStatus.addView(chip)
        }
    }

    private fun applyPickedImage(uri: Uri) {
        // persistImage may return null, in which case the raw picker URI string is stored instead.
        val persistent = PlantImageStorage.persistImage(this, uri)
        imageUri = persistent ?: uri.toString()
        ivPhoto.visibility = View.VISIBLE
        val loader = Coil.imageLoader(ivPhoto.context)
        val request = ImageRequest.Builder(ivPhoto.context)
            .data(imageUri)
            .target(ivPhoto)
            .crossfade(true)
            .build()
        loader.enqueue(request)
        tvPhotoHint.visibility = View.GONE
        btnClearPhoto.visibility = View.VISIBLE
    }

    /**
     * After this, Save stores imageUri as null and a tap on the card opens the picker again;
     * setImageDrawable(null) drops the image still held by the view.
     */
    private fun clearPhoto() {
        imageUri = null
        ivPhoto.visibility = View.GONE
        ivPhoto.setImageDrawable(null)
        tvPhotoHint.visibility = View.VISIBLE
        btnClearPhoto.visibility = View.GONE
    }
}
