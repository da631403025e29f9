// Stand-in for the crash reporting kit (obfuscated name com.a.a.a_2) handed to a.a.a.a.c.a at
// start-up; it collects nothing.
package com.a.a;

public class a_2 {
}
