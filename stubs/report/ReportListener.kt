// Stands in for the maker's report SDK listener (report.ReportListener). Plain stand-in: FunReportSdk calls
// onReportReady once it starts with auto report on.
package report

interface ReportListener {
    fun onReportReady()
    fun onExtraInfo(extraJson: String)
}
