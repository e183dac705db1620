// Stand-in for androidx.activity's ActivityResultRegistryOwner: the project only names it as a generic bound
// and calls nothing on it, so it is empty.
package androidx.activity.result

interface ActivityResultRegistryOwner
