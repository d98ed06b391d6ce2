package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.getColor

class FortuneTellerActivity : CustomActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fortune_teller)

        // プログレスバー処理
        initialize(findViewById(R.id.progressBar))

        // 占い師のプロフィール
        findViewById<TextView>(R.id.fortuneTellerText1).apply {
            // trimIndent strips the 16-space indent shared by the non-blank lines. Whitespace-only
            // lines are ignored when measuring it, so the shallower closing quotes don't shift the
            // text, and the 17-space lines become single spaces.
            text = """
                一般のご相談者様、著名人の方々を含めて延べ15000人以上の鑑定件数と20年以上の鑑定歴(2019年11月時点）。
                祖母は青森県八戸のイタコであり、母親も高い霊能力を持つ巫女として、7代続く霊能者の家系に生まれる。自身は縁あって 幼い頃よりキリスト教に親しみ、故ヨハン・ミラー牧師より洗礼を授かってから、高次元のメッセンジャーと 日々交信を重ねる毎日をおくっている。


                雑誌監修※1や情報誌での占い記事掲載※2、ラジオのコーナー担当※3、テレビ出演※4など各種メディアで活躍、
                TV局主催のイベント※5での対面鑑定など精力的に活動していたが、現在は完全予約でのみの鑑定を受け付けている。
                鑑定に訪れる99％はリピーターか口コミでの顧客であり、特に「一度占ってもらい、その通りになったから」という声が多く、恋愛だけでなく、転職の時期、家族のこと等、「人生そのものの指南」を仰ぐ相談者も多い。
                 
                 

                ※1　2013年7月～2018年4月　有限会社オーエムエス・グループ「奥様もしもし新聞」
                ※2　2014年7月25日　 （株）サンプランニング「フリーペーパーPLUS LUMINO」
                ※3　2011年5月10日～2018年3月31日　FM放送ラヂオきしわだ「しずくの星が教える★今週のあなた」
                ※4　2016年1月12日　朝日放送「雨上がりのAさんの話」/2016年10月27日　毎日放送「メッセンジャーの○○は大丈夫なのか？」
                ※5　2016年10月8日～9日　毎日放送主催「OSAKAKA　KAWAii!! in茶屋町」

                ◆ムーンリリーしずく公式HP
                https://www.shizuku.example/
        """.trimIndent()
            // Inside apply, this is the TextView, so the activity must be passed as
            // this@FortuneTellerActivity.
            setTextColor(getColor(this@FortuneTellerActivity, R.color.whiteColor))
         }

        // 占い師からのメッセージ
        findViewById<TextView>(R.id.fortuneTellerText2).apply {
            // The empty line before the closing quotes survives trimIndent, so the message ends
            // with a line break.
            text = """
                変わらない現実を前にして、悩み苦しむのはあなただけではありません。なぜなら人生は いつも順風満帆ではないからです。
                春夏秋冬 季節がめぐってくるように 運の良い時・悪い時は誰にだって訪れます。
                いま極寒の中を 泣きながら耐えているあなたへ。
                あかあかと燃える暖炉、心まで温かくなるような美味しいスープ、おしゃれなコート……
                そんな気の利くアイテムのように、私はあなたがすこやかに「冬」を乗りきる方法を 真心を持って提案致します。
                あなたが私を選んだ瞬間から、私はあなたの味方になります。あなたの心からの笑顔を見せてください。

            """.trimIndent()
            setTextColor(getColor(this@FortuneTellerActivity, R.color.whiteColor))
        }

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
}
