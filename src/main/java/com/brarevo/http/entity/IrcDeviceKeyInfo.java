/*
 * A type with no members; any instance is written as an empty JSON object.
 */
package com.brarevo.http.entity;

public class IrcDeviceKeyInfo {
}
