/*
 * A one-argument callable that passes a Uri to setPhoto on its AppViewModel receiver. It keeps the
 * name and signature for reflection and equality checks.
 */
package ua.ixtedex.ui

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetPhotoReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, AppViewModel::class.java, "setPhoto", "setPhoto(Landroid/net/Uri;)V", 0),
    Function1<Uri, Unit> {
    override fun invoke(p1: Uri) {
        (this.receiver as AppViewModel).setPhoto(p1)
    }
}
