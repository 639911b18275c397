package com.braranor.pixy.biz.voip.config;

import java.io.Serializable;

/**
 * The server's settings for a call, handed to the call screen with the call.
 */
public class VoipConfig implements Serializable {
}
