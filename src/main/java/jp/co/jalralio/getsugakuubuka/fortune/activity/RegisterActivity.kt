/*
 * Profile form screen. On save, each name in Prefix.useProfiles is read from the view whose id has
 * that name, trimmed, and copied by reflection into the ProfileParams field of the same name.
 * Saving is refused unless both kana names and a gender are present. After
 * RealmManager.saveProfile, the next screen is chosen by matching the stored beforeViewName text,
 * opened with CLEAR_TOP, and this screen finishes.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.showAlertDialog
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams

/**
 * The profile form (the fields of Prefix.useProfiles). A saved profile becomes the last one, and
 * the screen that sent the user here, as selectedData records it, opens again.
 */
class RegisterActivity : CustomActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        initialize(findViewById(R.id.progressBar))

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            // 入力欄（性別は選択）から同名の項目へ
            val profile = ProfileParams()
            for (name in Prefix.useProfiles) {
                // The view is looked up by resource name, so every name in Prefix.useProfiles
                // needs a view with that id in activity_register.
                val input = findViewById<View>(resources.getIdentifier(name, "id", packageName))
                // If nothing is checked in a RadioGroup, checkedRadioButtonId is -1, findViewById
                // returns null, and the value becomes empty. Any other view is read as a TextView.
                val value = if (input is RadioGroup) input.findViewById<RadioButton>(input.checkedRadioButtonId)?.text ?: "" else (input as TextView).text
                // Sets the private ProfileParams field of the same name by reflection, so each
                // name must match a declared field exactly.
                ProfileParams::class.java.getDeclaredField(name).also { it.isAccessible = true }.set(profile, value.toString().trim())
            }

            // The target fields are optional here; only the user's own kana names and gender are
            // required.
            if (profile.lastNameKana == "" || profile.firstNameKana == "" || profile.gender == "") {
                showAlertDialog(this, "プロフィール情報が不足しています。", "あなたのお名前（カナ）と性別を入力してください。", "OK") { }
            } else {
                realmManager.saveProfile(profile)
                // The name is matched by suffix or substring rather than equality. When no
                // selection is stored or no case matches, TopActivity opens.
                val beforeViewName = realmManager.selectedData?.beforeViewName ?: ""
                val nextActivity = when {
                    beforeViewName.endsWith("AdditionalUpdate") -> AdditionalUpdateActivity::class.java
                    beforeViewName.endsWith("PreResult") -> PreResultActivity::class.java
                    beforeViewName.contains("MenuList") -> MenuListActivity::class.java
                    else -> TopActivity::class.java
                }
                // CLEAR_TOP reuses an instance of that screen already on the stack and closes the
                // screens above it; finish then removes this screen as well.
                presentNextActivity(this, Intent(this, nextActivity), true, "right")
                finish()
            }
        }

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
}
