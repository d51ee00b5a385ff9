// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.remoteDev.downloader.exceptions

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) : Exception(presentableMessage)
