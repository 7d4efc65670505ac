// Stand-in for Tencent Tinker (hot-fix library, not served): the bare type, needed to load the TinkerManager of Bugly's Beta.init.
package com.tencent.tinker.entry;

public abstract class ApplicationLike {
}
