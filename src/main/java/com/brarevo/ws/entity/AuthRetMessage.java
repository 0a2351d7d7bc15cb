package com.brarevo.ws.entity;

// code 1000
public class AuthRetMessage extends CodeStringData {
}
