/*
 * Function object that returns null for every item, including null.
 */
package com.norveren.gadgetwatch

/** Default content type: every item gets the null content type. */
internal object NoItemKey2 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
