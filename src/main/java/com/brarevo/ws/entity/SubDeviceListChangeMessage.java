package com.brarevo.ws.entity;

// code 1004
public class SubDeviceListChangeMessage extends CodeStringData {
}
