/*
 * Wraps a native configuration built from XML, a user agent, a device line port, XSI settings and
 * a unique ID, and converts it to bytes and back. serialize writes five objects in a fixed order,
 * and deserialize reads them in that same order before rebuilding through the constructor, so the
 * two must change together. Both log errors and return null instead of throwing. The native object
 * is freed through releaseNative, which both release and finalize call.
 */
package com.belrito.voipclient;

import com.belrito.core.Logger;
import com.belrito.xsicore.XsiSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BSVoIPConfig implements IVoIPConfig {

    private static final String TAG = "BSVoIPConfig";
    private native boolean initWithConfigData(String xml, String userAgent, String deviceLinePort, XsiSettings xsiConfig, String uniqueID);

    private long		m_handle;

    private XsiSettings m_xsiSettings;

    private String m_uniqueID;
    
    /**
     * The XSI settings and unique ID are kept in Java fields before native parsing. A false result
     * from initWithConfigData becomes an Exception, so callers never receive an instance whose
     * parse failed.
     */
    public BSVoIPConfig(String xml, String userAgent, String deviceLinePort, XsiSettings xsiConfig, String uniqueID) throws Exception
    {
    	m_xsiSettings = xsiConfig;
    	m_uniqueID = uniqueID;
    	
        if (!initWithConfigData(xml, userAgent, deviceLinePort, xsiConfig, uniqueID)) {
            throw new Exception("Failed to parse configuration");
        }
    }
    
    /**
     * Returns null for null input and for any failure: stream errors, a ClassCastException from a
     * mismatched field and the constructor's parse exception all end in the catch.
     */
    public static BSVoIPConfig deserialize(byte data[]) {
        BSVoIPConfig deserializedConfig = null;
        if (data != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                ObjectInputStream in = new ObjectInputStream(bis);
                String xml = (String) in.readObject();
                String userAgent = (String) in.readObject();
                String deviceLinePort = (String) in.readObject();
                XsiSettings xsiConfig = (XsiSettings) in.readObject();
                String uniqueID = (String) in.readObject();
                deserializedConfig = new BSVoIPConfig(xml, userAgent, deviceLinePort, xsiConfig, uniqueID);
            } catch (Exception e)
            {
                Logger.e(TAG, "Error de-serializing config", e);
            }
        }
        return deserializedConfig;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        releaseNative();

        super.finalize();
    }
    
    public native String getDeviceLinePort();
    
    public XsiSettings getXsiConfig()
    {
    	return m_xsiSettings;
    }

    public native String getUserAgent();
    
    public native boolean isVoIPPushNotificationsEnabled();

    /*
     * Native deallocation of the C++ object
     */
    private native void releaseNative();

    /**
     * Native serialization of the object. Returns raw XML that was used to acquire VoIPClient's configuration
     * @return Acquired configuration in the raw XML form
     */
    private native String getRawXml();

    public void release()
    {
        releaseNative();
    }
    
    public byte[] serialize()
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // Write order (raw XML, user agent, line port, XSI settings, unique ID) must equal the
            // read order in deserialize. XsiSettings must be Serializable, or writeObject throws
            // and null is returned.
            out.writeObject(getRawXml());
            out.writeObject(getUserAgent());
            out.writeObject(getDeviceLinePort());
            out.writeObject(getXsiConfig());
            out.writeObject(m_uniqueID);
            out.flush();

            return bos.toByteArray();
        } catch (Exception e) {
            Logger.e(TAG, "Error serializing config", e);
        }
        
        return null;
    }

}
