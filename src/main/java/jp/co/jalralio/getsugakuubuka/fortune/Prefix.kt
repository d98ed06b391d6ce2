/*
 * Central configuration for the app, kept as constants and functions in the companion object of an
 * abstract class and read statically: switches, server hosts, item codes, message texts and
 * category lists. The URL builders join fortuneApiUrl, segment and an app code into paths, so
 * flipping forDebug alone changes the API host, the result endpoint and the test flag sent to the
 * app info generator. Only appraisalBirthdayValue and displaySize are vars shared across the
 * process, so the code that sets them has to run before anything reads them. The three ArrayList
 * values stay mutable in content even though the references are fixed.
 */
package jp.co.jalralio.getsugakuubuka.fortune

import android.graphics.Point

@Suppress("ConstantConditionIf")
abstract class Prefix {

    companion object {

        //本番作業用
        const val forDebug = false
        const val skipReleasedCheck = false

        //サーバー
        const val productionDomain = "app-api.appmaker.example"
        /**
         * sendPurchaseDataUrl reads this host directly, so purchase data goes here whatever
         * forDebug is.
         */
        const val developmentDomain = "api-test-new.appmaker.example"

        //trueの時のみotherを返し、falseの時はnullを返す
        fun <T> Boolean.then(other: T): T? {
            return if (!this) null else other
        }

        //運用ドメインをどちらにするか
        fun fortuneApiUrl(): String {
            return "https://" + (forDebug.then(developmentDomain)
                ?: productionDomain)
        }

        fun contentsInfoUrl(appCode: String): String {
            return Prefix.fortuneApiUrl() + "/" + Prefix.segment() + "/" + appCode + "/" + "contents_info"
        }
        //Format  : fortuneApiUrl + "/" + segment + "/" + appCode + "/" + itemcd + "/" + "preresult"
        fun preResultUrl(appCode: String, itemcd: String): String {
            return Prefix.fortuneApiUrl() + "/" + Prefix.segment() + "/" + appCode + "/" + itemcd + "/" + "preresult"
        }
        //Format  : fortuneApiUrl + "/" + segment + "/" + appCode + "/" + "last_update"
        fun lastUpdateUrl(appCode: String): String {
            return Prefix.fortuneApiUrl() + "/" + Prefix.segment() + "/" + appCode + "/" + "last_update"
        }

        /**
         * Neither appCode nor itemcd is used in the result; the path is built from
         * externalAppCode, and forDebug only adds a suffix to the webapi segment.
         */
        fun resultUrl(appCode: String, itemcd: String): String {
            return "https://service.resultprovider.example/webapi" + (forDebug.then("_test2") ?: "") + "/" + Prefix.externalAppCode + "/SenpoResult"
        }

        //鑑定番号(リレーション用数値)
        const val dailyFortuneItemcd = "PG007000"
        /**
         * This holds the same code as basicFortuneItemcd1, so a comparison against either constant
         * matches both.
         */
        const val slideDailyFortuneItemcd = "PG007100"
        const val basicFortuneItemcd1 = "PG007100"
        const val basicFortuneItemcd2 = "PG007200"
        /**
         * Holds four codes, the same count as the texts in gifMenuFirstText and gifMenuSecondText.
         */
        val gifMenuItemcd = listOf("PG000700", "PG001100", "PG000600", "PG000400")

        //外部アプリサーバーコード
        const val externalAppCode = "pgubuka"

        //その他特別な鑑定で必要な数値
        var appraisalBirthdayValue = ""
        val inputEditTextLength = 8

        //画面情報
        var displaySize = Point()

        //こちらもオススメ
        val seeThroughRecommendItemcd = listOf("PG009200", "PG009300", "PG009400")
        val tarotRecommendItemcds = listOf("PG009500", "PG009600", "PG009700")

        //鑑定方法説明文
        const val divinationIntroduction1 = "「ぴったりそのまま当たってる！」と、顧客の99％は口コミ＆リピーター。\n" +
                "さらに現役人気占い師までも“ぜひ鑑定を！”と訪れる星野ルナ。\n" +
                "あふれる想い、伝えたい言葉、2人に訪れる場面を水晶を通して映し出す「水晶霊視」であなたの運命、あの人との宿縁を明らかにします。\n" +
                "恋、結婚、仕事の成功……あなたの望みを現実へと叶えていきましょう。"
        const val divinationIntroduction2 = ""
        const val divinationIntroduction3 = ""

        const val appCode = "UBK"
        const val onayamiAppCode = "UBN"
        const val appType = 2

        /**
         * Returned from a function, while fortuneApiAuthId below is a const with the same text.
         */
        fun resultApiAuthId(): String {
            return "appmaker"
        }

        fun resultApiAuthPassword(): String {
            return "YOUR_RESULT_API_PASSWORD"
        }

        /**
         * Shared path segment placed right after the host by contentsInfoUrl, preResultUrl and
         * lastUpdateUrl.
         */
        fun segment(): String {
            return "external_getsugaku"
        }

        const val packageName = "jp.co.jalralio.getsugakuubuka.fortune"

        const val skipPurchase = false

        const val skipMonthlyContractStatusCheck = false

        const val purchaseHeader = ""

        /**
         * The trailing "?" means callers append the query parameters straight onto this string.
         */
        fun sendPurchaseDataUrl(): String {
            return "https://" + (Prefix.developmentDomain) + "/" + "gazer" + "/" + "purchase?"
        }

        /**
         * The Boolean is turned into the literal text "true" or "false" because it goes into the
         * query string as-is.
         */
        fun newAppInfoGeneratorUrl(): String {
            val testFlag = (forDebug.then("true") ?: "false")
            return "https://app.appmaker.example/NewAppInfoGenerator/json/show?flag[isAndroid]=true&flag[isTest]=$testFlag"
        }

        /**
         * Like the sub-menu URL below, this ends in "?" so that query parameters can be
         * concatenated straight on.
         */
        const val concourseResultApiUrl = "https://contentpartner.example/api/pgubuka/Fortune.php?"

        const val concourseResultSubMenuApiUrl = "https://contentpartner.example/api/pgubuka/Fortune.SubMenu.php?"

        const val fortuneApiAuthId = "appmaker"

        const val fortuneApiAuthPassword = "YOUR_FORTUNE_API_PASSWORD"

        const val iconAdDataUrl = "https://app.appmaker.example/AppManager/apps/sort/recent?os=android&num=15"

        /**
         * projectName fills the file-name part, e.g. "Icon@2x-GetsugakuUbukaFortune.png" for this
         * app's own name.
         */
        fun iconAdImageUrl(projectName: String): String {
            return "https://hp-img.appmaker.example/dev/app/images/Icon@2x-$projectName.png"
        }

        /**
         * adNumber 3 produces ".../ad_android/GetsugakuUbukaFortune/ad3.html"; projectName is
         * declared further down but is a companion const, so the order of declaration does not
         * matter.
         */
        fun advertisingUrl(adNumber: Int): String {
            return "https://appmaker-corp.example/dev/ad_android/" + projectName + "/ad" + adNumber.toString() + ".html"
        }

        const val projectName = "GetsugakuUbukaFortune"

        /**
         * This compiles as a const only because packageName is const.
         */
        const val appManagerDataUrl = "https://app.appmaker.example/AppManager/apps/show?packagename=" + packageName

        const val gcmAddTermUrl = "https://app.appmaker.example/GCMServer/register"

        const val gcmSenderId = "YOUR_GCM_SENDER_ID"

        const val fortuneAppNaviUrl = "https://app.appmaker.example/osusume/osusumes"

        const val appName = "水晶霊視占い"

        const val inquiryAddress = "info@appmaker-corp.example"

        /**
         * The project name is repeated as literal text rather than taken from projectName, so
         * changing one does not change the other.
         */
        const val mailTitle = "問い合わせ" + "：" + "GetsugakuUbukaFortune"

        /**
         * The token <description> after the device-info label stays literal in this constant; any
         * replacement has to happen where the text is used.
         */
        const val mailBody = "平素は水晶霊視占いをご愛顧いただき誠にありがとうございます。" + "\n" +
                "以下お問い合わせ内容をご記述の上、送信ボタンを押していただけますようお願いいたします。" + "\n\n" +
                "◆端末情報：<description>" + "\n" +
                "◆メニュー名：" + "\n" +
                "◆お名前：" + "\n" +
                "◆お問い合わせ内容：" + "\n" +
                "\n" +
                "\n"

        const val connectionErrorMainMessage = "サーバーとの通信に失敗しました。"

        const val connectionErrorSubMessage = "通信環境をお確かめ下さい。"

        const val isReviewdMainMessage = "レビューのお願い"

        const val isRecommendMessage = "いつもご利用誠にありがとうございます。こちらの鑑定は「★５のレビュー」を頂くことで、無料開放される特別メニューとなっております。"

        const val preResultProfileShortageMainMessage = "プロフィール情報が不足しています。"

        const val preResultProfileShortageSubMessage = "このメニューは二人用メニューです。自分と相手のプロフィールを入力してください。「OK」を押すとプロフィール登録画面へ移動します。"

        const val preResultProfileNothingSubMessage = "OKを押すとプロフィール登録画面へ移動します。"

        const val preResultProfileNothingMainMessage = "プロフィールが登録されていません。"

        const val fortuneTellerText1 = "一般のご相談者様、著名人の方々を含めて延べ15000人以上の鑑定件数と20年以上の鑑定歴(2019年11月時点）。" + "\n" +
                "祖母は青森県八戸のイタコであり、母親も高い霊能力を持つ巫女として、7代続く霊能者の家系に生まれる。自身は縁あって 幼い頃よりキリスト教に親しみ、故ヨハン・ミラー牧師より洗礼を授かってから、高次元のメッセンジャーと 日々交信を重ねる毎日をおくっている。" + "\n\n\n" +
                "雑誌監修※1や情報誌での占い記事掲載※2、ラジオのコーナー担当※3、テレビ出演※4など各種メディアで活躍、" + "\n" +
                "TV局主催のイベント※5での対面鑑定など精力的に活動していたが、現在は完全予約でのみの鑑定を受け付けている。" + "\n" +
                "鑑定に訪れる99％はリピーターか口コミでの顧客であり、特に「一度占ってもらい、その通りになったから」という声が多く、恋愛だけでなく、転職の時期、家族のこと等、「人生そのものの指南」を仰ぐ相談者も多い。" + "\n" +
                " " + "\n" +
                " " + "\n" +
                "\n" +
                "※1　2013年7月～2018年4月　有限会社オーエムエス・グループ「奥様もしも新聞」" + "\n" +
                "※2　2014年7月25日　 （株）サンプランニング「フリーペーパーPLUS LUMINO」" + "\n" +
                "※3　2011年5月10日～2018年3月31日　FM放送ラヂオきしわだ「星野ルナの星が教える★今週のあなた」" + "\n" +
                "※4　2016年1月12日　朝日放送「雨上がりのAさんの話」/2016年10月27日　毎日放送「メッセンジャーの○○は大丈夫なのか？」" + "\n" +
                "※5　2016年10月8日～9日　毎日放送主催「OSAKAKA　KAWAii!! in茶屋町」" + "\n" +
                "\n" +
                "◆星野ルナ公式HP" + "\n" +
                "https://www.fortuneteller.example/"

        const val fortuneTellerText2 = "変わらない現実を前にして、悩み苦しむのはあなただけではありません。なぜなら人生は いつも順風満帆ではないからです。" + "\n" +
                "春夏秋冬 季節がめぐってくるように 運の良い時・悪い時は誰にだって訪れます。" + "\n" +
                "いま極寒の中を 泣きながら耐えているあなたへ。" + "\n" +
                "あかあかと燃える暖炉、心まで温かくなるような美味しいスープ、おしゃれなコート……" + "\n" +
                "そんな気の利くアイテムのように、私はあなたがすこやかに「冬」を乗りきる方法を 真心を持って提案致します。" + "\n" +
                "あなたが私を選んだ瞬間から、私はあなたの味方になります。あなたの心からの笑顔を見せてください。" + "\n"

        /**
         * Its single entry also appears in menuCategories, so this list selects a subset of those
         * category names.
         */
        val hasProblemAppleReviewCategory: ArrayList<String> = arrayListOf("官能")

        const val partlyMaxIndexNumber = 3

        const val lineDefaultDisplayWidth = 568
        const val monthlyContractPurchaseId = "jp.co.jalralio.getsugakuubuka.fortune.monthly"

        val gifMenuFirstText = listOf("本音も秘密も欲望も、あの人のすべてを明らかに…\nあなたに隠していることまで丸裸にします。", "好きで好きでたまらない、\n本気で愛しているからこそ、\nあなたの心も限界なのでしょう。", "あふれる想い、伝えたい言葉、2人に訪れる場面を\n水晶を通して映し出す「水晶霊視」であなたの運命、\nあの人との宿縁を明らかにします。", "運命の結婚相手とのご縁を明らかにし、\n出会う状況、結婚相手の全貌、\n晩年の夫婦生活までを明らかにします")
        val gifMenuSecondText = listOf("あの人があなたに向ける想い、\n強い感情のすべてを受け止めてください。\n知りたくないことまでわかりますよ", "片想いを終わらせるために、現実を知ってください。\nあの人の気持ちを直接映し出し、2人に訪れる恋の結末をご確認しましょう。", "あなたの想いを彼がどう受け止めているのか、本当のことを知る必要があるわね。\n2人の現状と、この恋の結末をお聞きください。", "本気で身を固めたい方のみ、\nご確認ください。")
        /**
         * Six profile keys: the first three describe the user, and the three with the target
         * prefix describe the other person in two-person readings.
         */
        val useProfiles: ArrayList<String> = arrayListOf(
            "lastNameKana",
            "firstNameKana",
            "gender",
            "targetLastNameKana",
            "targetFirstNameKana",
            "targetGender"
        )

        /**
         * Eighteen category names held in a mutable ArrayList, so an add or remove anywhere
         * changes what every reader sees.
         */
        val menuCategories: ArrayList<String> = arrayListOf(
            "完全無料",
            "特別パック",
            "年運",
            "人生",
            "出会い",
            "恋愛",
            "不倫",
            "復縁",
            "結婚",
            "仕事",
            "あの人の気持ち",
            "片想い",
            "2人の宿縁",
            "官能",
            "恋の行方",
            "苦しい恋",
            "復活愛",
            "特別価格あの人の気持ち"
        )
    }
}
