package com.zalvidor.emdk.mxframework;

/**
 * Binder stub of the framework's CspService interface; asInterface is inherited from the stub.
 */
abstract class BinderBase extends CspService.Stub {
}
