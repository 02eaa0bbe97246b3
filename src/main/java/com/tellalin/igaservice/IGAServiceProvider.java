// Service an app can hand to the SDK for in-game ads (AdManager.setIgaServiceProvider); the SDK calls no member of it.
package com.tellalin.igaservice;

/**
 * A marker type with no members, so any app class can implement it.
 */
public interface IGAServiceProvider {
}
