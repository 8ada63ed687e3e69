package gr.ixbera.qikstart.ui.screens

/** Asks for a batch of runtime permissions and reports the grant map once the user answers */
fun interface PermissionRequester {
    /**
     * The map is keyed by permission name. Each value is true when that permission was granted.
     */
    fun request(permissions: List<String>, onResult: (Map<String, Boolean>) -> Unit)
}
