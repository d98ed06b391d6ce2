package jp.co.jalralio.getsugakuubuka.fortune.model

/**
 * State of BillingManager's product query.
 */
enum class QueryStatus {
    Never,
    Processing,
    Success,
    Failure
}
