// Stand-in for Play services' OptionalModuleApi (served only as an AAR): an API whose module Play
// services installs on demand.
package com.google.android.gms.common.api

interface OptionalModuleApi
