/* Stand-in for DexKit's StringMatchType (see DexKitBridge.kt): only the called values. */
package org.luckypray.dexkit.query.enums

enum class StringMatchType { Contains, StartsWith }
