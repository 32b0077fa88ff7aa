/*
 * Native structure holding a finger number and two fixed-size template byte buffers, laid out in
 * declared field order.
 */
package br.com.selnolix.appletbio;

import com.sun.jna.Structure;

@Structure.FieldOrder({"dedo", "template1", "template2"})
public class Digital extends Structure {

    public int dedo;
    public byte[] template1 = new byte[403];
    public byte[] template2 = new byte[400];

    public static class ByValue implements Structure.ByValue {}
}
