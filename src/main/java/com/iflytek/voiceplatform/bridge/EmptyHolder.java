package com.iflytek.voiceplatform.bridge;

/**
 * 空对象占位
 */

class EmptyHolder {
}
