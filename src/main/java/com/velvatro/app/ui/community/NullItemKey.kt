/*
 * Key function that always returns null, leaving items without an explicit key.
 */
package com.velvatro.app.ui.community

private object NullItemKey : (Any) -> Any? {

    override fun invoke(item: Any): Any? = null

}
