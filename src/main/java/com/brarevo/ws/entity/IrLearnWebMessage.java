package com.brarevo.ws.entity;

// code 1003
public class IrLearnWebMessage extends CodeStringData {
}
