/*
 * Function object that maps every item, including null, to null.
 */
package com.norveren.gadgetwatch

/** Default content type: every item gets the null content type. */
internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
