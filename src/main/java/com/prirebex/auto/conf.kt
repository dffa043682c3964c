/*
 * Holds mutable global settings as statics, with the service URLs and the current script state
 * that ClearCurrentScript resets.
 */
package com.prirebex.auto

import kotlin.jvm.JvmStatic

class conf(){

    companion object {
        var BaseUrl = "http://beta-api.service.example"
        var WebFileUrl = "https://files.service.example/app/debug/resource/resource.zip"
        var CurrentConfig = ""
        var CurrentName = ""
        var CurrentScript = ""

        var canJumpNext = true
        @JvmField
        var isFirst=true

        @JvmStatic
        fun ClearCurrentScript(){
            CurrentConfig = ""
            CurrentName = ""
            CurrentScript = ""
        }
    }

}
