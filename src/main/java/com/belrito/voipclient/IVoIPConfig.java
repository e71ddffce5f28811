package com.belrito.voipclient;

/**
 * The configuration a VoIP client is created and updated with (see {@link BSVoIPConfig}).
 */
public interface IVoIPConfig {
}
