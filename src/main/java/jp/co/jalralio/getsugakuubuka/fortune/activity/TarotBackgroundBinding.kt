/*
 * Invoking this installs a click listener on the tarot background image. A tap first checks that a
 * menu was chosen on the selected-menu button. For a two-person menu it also checks for partner
 * profile data and offers a move to registration if that is missing. Otherwise, on the first
 * accepted tap only, it starts a chain of three image fades and a light fade-and-grow. It then
 * calls the activity's sendResult with the chosen item code. The activity's isSeeThroughTouched
 * flag keeps that sequence from being started twice.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import io.realm.RealmResults
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.commons.MyAnimations
import jp.co.jalralio.getsugakuubuka.fortune.commons.showAlertDialog
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams

/*
* 背景クリック
*/
class TarotBackgroundBinding(private val parent: TopActivity, private val profileDatas: RealmResults<ProfileParams>) :
    () -> Unit {

    override fun invoke() {
        val listener = View.OnClickListener {
            val selectedMenu = parent.findViewById<Button>(R.id.topTarotSelectedMenu)
            // The placeholder prompt still on the button means no menu was picked. The match is on
            // exact text, so any change to that prompt must also be made here.
            if (selectedMenu.text == "占う項目を選択してください▼") {
                showAlertDialog(parent, "占う項目を選択してください。", "", "OK") { }
            } else {
                // The button tag holds an index into Prefix.tarotRecommendItemcds, so a tag of "2"
                // picks the third code. A non-numeric tag makes parseInt throw, and an
                // out-of-range index throws as well.
                val itemCd =
                    Prefix.tarotRecommendItemcds[Integer.parseInt(selectedMenu.tag.toString())]
                val contentsInfoParams = parent.realmManager.getContentsInfo("UBK", itemCd)
                val profileParams = parent.realmManager.getLastProfile()
                // A person value of "2" marks a two-person menu. Because && short-circuits, the !!
                // on the last profile is reached only for such menus. An empty partner kana counts
                // as missing partner data.
                if (contentsInfoParams.person == "2"
                        && profileParams!!.targetLastNameKana == ""
                ) {
                    showAlertDialog(
                        parent,
                        "プロフィール情報が不足しています。",
                        "このメニューは二人用メニューです。自分と相手のプロフィールを入力してください。「OK」を押すとプロフィール登録画面へ移動します。",
                        "OK"
                    ) {
                        // Navigation to registration happens only from the dialog's OK callback.
                        parent.presentNextActivity(
                            parent,
                            Intent(parent, RegisterActivity::class.java),
                            false,
                            "right"
                        )
                    }
                } else {
                    if (!parent.isSeeThroughTouched) {
                        val myAnimations = MyAnimations()
                        // Each image is looked up by resource name at runtime, and getIdentifier
                        // returns 0 when no drawable has that name.
                        parent.findViewById<ImageView>(R.id.anime1).setImageResource(
                            parent.resources.getIdentifier(
                                "anime1",
                                "drawable",
                                parent.packageName
                            )
                        )
                        // Each 1000 ms fade from 0 to 1 sets up the next image and fade in its
                        // trailing lambda, which chains anime1, anime2 and anime3.
                        myAnimations.alpha(
                            parent.findViewById(R.id.anime1),
                            0.0f,
                            1.0f,
                            1000,
                            0
                        ) {
                            parent.findViewById<ImageView>(R.id.anime2).setImageResource(
                                parent.resources.getIdentifier(
                                    "anime2",
                                    "drawable",
                                    parent.packageName
                                )
                            )
                            myAnimations.alpha(
                                parent.findViewById(R.id.anime2),
                                0.0f,
                                1.0f,
                                1000,
                                0
                            ) {
                                parent.findViewById<ImageView>(R.id.anime3).setImageResource(
                                    parent.resources.getIdentifier(
                                        "anime3",
                                        "drawable",
                                        parent.packageName
                                    )
                                )
                                myAnimations.alpha(
                                    parent.findViewById(R.id.anime3),
                                    0.0f,
                                    1.0f,
                                    1000,
                                    0
                                ) { }
                            }
                        }

                        // This is scheduled at once, alongside the fade chain rather than after
                        // it.
                        CommonMethods.delayProcess(3000) {
                            // Alpha goes from 0 to 1, while scaleX and scaleY animate from their
                            // current values up to 1000. All three run for 2000 ms and start
                            // together.
                            val lightAlpha =
                                ObjectAnimator.ofFloat(
                                    parent.findViewById<ImageView>(R.id.topTarotAnimationLight),
                                    "alpha",
                                    0.0f,
                                    1.0f
                                )
                            lightAlpha.duration = 2000
                            lightAlpha.start()

                            val lightUpX =
                                ObjectAnimator.ofFloat(
                                    parent.findViewById<ImageView>(R.id.topTarotAnimationLight),
                                    "scaleX",
                                    1000f
                                )
                            lightUpX.duration = 2000
                            lightUpX.start()
                            val lightUpY =
                                ObjectAnimator.ofFloat(
                                    parent.findViewById<ImageView>(R.id.topTarotAnimationLight),
                                    "scaleY",
                                    1000f
                                )
                            lightUpY.duration = 2000
                            lightUpY.start()

                            // The item code is read again from the button tag when this fires, so
                            // it reflects the tag at that moment rather than at tap time.
                            CommonMethods.delayProcess(3500) {
                                parent.sendResult(
                                    Prefix.tarotRecommendItemcds[Integer.parseInt(
                                        selectedMenu.tag.toString()
                                    )], profileDatas, "TopActivity"
                                )
                            }
                        }
                        // The flag is set synchronously after the scheduling, so a repeated tap
                        // during the animations skips the whole sequence. Nothing here resets it.
                        parent.isSeeThroughTouched = true
                    }
                }
            }
        }

        // A view keeps one click listener, so invoking this again replaces the earlier listener
        // instead of adding a second.
        parent.findViewById<ImageView>(R.id.topTarotAnimationBackground).setOnClickListener(listener)
    }
}
