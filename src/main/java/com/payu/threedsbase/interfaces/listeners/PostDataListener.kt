/*
 * Receives generated post data; the flow screen posts it to the 3DS1 page.
 */
package com.payu.threedsbase.interfaces.listeners

interface PostDataListener {
    fun onPostDataGenerated(postData: String?)
}
