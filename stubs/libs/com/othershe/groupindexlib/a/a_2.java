// Stand-in for GroupIndexLib's base item class (obfuscated name kept): the app's brand list items
// extend it and use none of its members.
package com.othershe.groupindexlib.a;

public class a_2 {
}
