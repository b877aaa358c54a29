/* Stand-in for DexKit's query types (see DexKitBridge.kt): only the called members. */
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.enums.StringMatchType
import org.luckypray.dexkit.query.matchers.MethodMatcher

class BatchFindMethodUsingStrings {
    var groups: Map<String, List<String>> = emptyMap()
    var matchType = StringMatchType.Contains
    var ignoreCase = false

    fun groups(groups: Map<String, List<String>>, matchType: StringMatchType, ignoreCase: Boolean) = apply {
        this.groups = groups
        this.matchType = matchType
        this.ignoreCase = ignoreCase
    }
}

class FindMethod {
    var findFirst = false
    var matcher: MethodMatcher? = null

    fun matcher(matcher: MethodMatcher) = apply { this.matcher = matcher }
}
