package com.brarevo.ws.entity;

// code 1001
public class PingReplayMessage extends CodeStringData {
}
