package com.braranor.pixy.biz.voip.config;

/**
 * The voice codec of a call; the call screen gets its ordinal.
 */
public enum ECodecType {
    OPUS,
    SILK
}
