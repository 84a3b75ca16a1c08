/*
 * A no-argument callable that calls removePhoto on its receiver. The receiver must be an
 * AppViewModel or the cast fails.
 */
package ua.ixtedex.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class RemovePhotoReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "removePhoto", "removePhoto()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as AppViewModel).removePhoto()
    }
}
