/*
 * Click handler for the see-through fortune button, with state shared with the activity through
 * binding.parent.isSeeThroughTouched. It first rejects an unchosen menu and sends two-person items
 * to profile registration when no partner is entered. While the flag is false, it plays a chained
 * fade of the saved first-name kana and a timed light flare, then hands the item code and profiles
 * to sendResult. The flag is set on every click that gets past the checks, so the animation and
 * result run at most once while it stays true.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.commons.MyAnimations
import jp.co.jalralio.getsugakuubuka.fortune.commons.showAlertDialog

class SeeThroughClickListener(private val binding: SeeThroughBinding) : View.OnClickListener {
    override fun onClick(view: View) {

        val selectedMenuButton = binding.parent.findViewById<Button>(R.id.seeThroughSelectedMenu)
        // The button still shows its placeholder prompt, so nothing has been chosen yet.
        if (selectedMenuButton.text == "占う項目を選択してください▼") {
            showAlertDialog(binding.parent, "占う項目を選択してください。", "", "OK", { })
        } else {
            // The button tag holds an index into Prefix.seeThroughRecommendItemcd. A tag that is not
            // numeric throws NumberFormatException.
            // メニューのタグから選択されている項目コードを求める
            val selectedItemcd = Prefix.seeThroughRecommendItemcd[selectedMenuButton.tag.toString().toInt()]
            // Looks up the content record for the chosen item under the "UBK" key.
            val targetContentsInfoParams = binding.parent.realmManager.getContentsInfo("UBK", selectedItemcd)

            val profileParams = binding.parent.realmManager.lastProfile
            // A person value of "2" marks a two-person menu, which needs partner data.
            if (targetContentsInfoParams.person == "2") {
                // lastProfile is asserted non-null here. An empty partner kana means the partner
                // profile was never entered.
                if (profileParams!!.targetLastNameKana == "") {
                    showAlertDialog(binding.parent,
                            "プロフィール情報が不足しています。", "このメニューは二人用メニューです。自分と相手のプロフィールを入力してください。「OK」を押すとプロフィール登録画面へ移動します。",
                            "OK",
                            {
                                binding.parent.presentNextActivity(binding.parent, Intent(binding.parent, RegisterActivity::class.java), false, "right")
                            }
                    )
                    // Set even though no result is sent, so later clicks skip the animation and
                    // sendResult branch while the flag stays true.
                    binding.parent.isSeeThroughTouched = true
                    return
                }
            }

            // Guards against replaying the sequence and sending the result a second time.
            if (!binding.parent.isSeeThroughTouched) {
                val myAnimator = MyAnimations()

                // last() throws NoSuchElementException if profileDatas is empty. The newest
                // profile supplies the name shown in all three fields.
                binding.profileDatas.last().also { savedProfile ->
                    binding.parent.findViewById<TextView>(R.id.firstNameKana1).apply {
                        text = savedProfile.firstNameKana
                    }.also { textView ->
                        myAnimator.alpha(textView, 0f, 1f, 1000, 0) {
                            // Each fade starts in the previous fade's completion callback. The
                            // fields fade in in order 1, 2, 3, then fade out in order 1, 3, 2.
                            binding.parent.findViewById<TextView>(R.id.firstNameKana2).apply {
                                text = savedProfile.firstNameKana
                            }.also {
                                myAnimator.alpha(it, 0f, 1f, 1000, 0) {
                                    binding.parent.findViewById<TextView>(R.id.firstNameKana3).apply {
                                        text = savedProfile.firstNameKana
                                    }.also {
                                        myAnimator.alpha(it, 0f, 1f, 1000, 0) {
                                            binding.parent.findViewById<TextView>(R.id.firstNameKana1).apply {
                                                text = savedProfile.firstNameKana
                                            }.also { textView ->
                                                myAnimator.alpha(textView, 1f, 0f, 500, 0) {
                                                    binding.parent.findViewById<TextView>(R.id.firstNameKana3).apply {
                                                        text = savedProfile.firstNameKana
                                                    }.also {
                                                        myAnimator.alpha(it, 1f, 0f, 500, 0) {
                                                            binding.parent.findViewById<TextView>(R.id.firstNameKana2).apply {
                                                                text = savedProfile.firstNameKana
                                                            }.also { textView ->
                                                                myAnimator.alpha(textView, 1f, 0f, 500, 0, {})
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // This timer starts from the click and does not wait for the fade chain, so the
                // light may overlap the last fades.
                CommonMethods.delayProcess(4000) {

                    // スケールアニメーション用の実行
                    val lightA = ObjectAnimator.ofFloat(
                            binding.parent.findViewById<ImageView>(R.id.topSeeThroughAnimationLight),
                            "alpha",
                            0f,
                            1f)
                    // The alpha, scaleX and scaleY animators run at the same time, each for 2000.
                    lightA.setDuration(2000).start()
                    val lightX = ObjectAnimator.ofFloat(
                            binding.parent.findViewById<ImageView>(R.id.topSeeThroughAnimationLight),
                            "scaleX",
                            1000f)
                    lightX.setDuration(2000).start()
                    val lightY = ObjectAnimator.ofFloat(
                            binding.parent.findViewById<ImageView>(R.id.topSeeThroughAnimationLight),
                            "scaleY",
                            1000f)
                    lightY.setDuration(2000).start()

                    // The nested delays put sendResult 4000 + 3500 = 7500 after the click, when
                    // the 2000 flare has already finished.
                    CommonMethods.delayProcess(3500) {
                        // Reads the button tag again when the delay fires, rather than reusing
                        // selectedItemcd.
                        binding.parent.sendResult(Prefix.seeThroughRecommendItemcd[selectedMenuButton.tag.toString().toInt()], binding.profileDatas, "TopActivity")
                    }
                }
            }
            // Set right away, before any delayed callback runs, so a second click during the 7500
            // wait skips the branch.
            binding.parent.isSeeThroughTouched = true
        }
    }
}
