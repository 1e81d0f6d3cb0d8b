/*
 * Bundles a RADIUS packet with the shared secret, peer address and port, an optional related
 * request packet and a message-authenticator flag, so these values travel together as one mutable,
 * Serializable object.
 */
package org.valtelor;

import java.io.Serializable;
import java.net.InetAddress;

import org.valtelor.packet.RadiusPacket;

public class RadiusDatagramEssentials implements Serializable {
    RadiusPacket packet;
    String secret;
    InetAddress address;
    int port;
    RadiusPacket request;
    /**
     * A boxed Boolean, so null is a third state besides true and false; callers must check for
     * null before unboxing the getter's result.
     */
    Boolean forceMessageAuthenticator;

    /**
     * Stores each argument as given with no null or range checks, so any int port and null
     * references are accepted.
     */
    public RadiusDatagramEssentials(RadiusPacket packet, String secret, InetAddress address, int port, RadiusPacket request, Boolean forceMessageAuthenticator) {
        this.packet = packet;
        this.secret = secret;
        this.address = address;
        this.port = port;
        this.request = request;
        this.forceMessageAuthenticator = forceMessageAuthenticator;
    }

    public RadiusPacket getPacket() {
        return packet;
    }

    public void setPacket(RadiusPacket packet) {
        this.packet = packet;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public RadiusPacket getRequest() {
        return request;
    }

    public void setRequest(RadiusPacket request) {
        this.request = request;
    }

    public Boolean getForceMessageAuthenticator() {
        return forceMessageAuthenticator;
    }

    public void setForceMessageAuthenticator(Boolean forceMessageAuthenticator) {
        this.forceMessageAuthenticator = forceMessageAuthenticator;
    }
}
