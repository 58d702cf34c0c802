/*
 * Test PushConverter that acts only on fixed client ids and one fixed SMS address. convert either
 * fails on purpose, leaves the request alone, or returns a copy with an added Foo header. forward
 * posts the message's control and content as a multipart/related body to a fixed URL and maps the
 * HTTP status to a result code.
 */
package com.caltarex.ppg.util;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpClient;
import com.caltarex.proxylet.http.HttpClientFactory;

public class TestConverter
        implements PushConverter {

    private static final String X_UP_PROXY_PUSH_SEQ = "x-up-proxy-push-seq";
    private static final String X_UP_PROXY_REQ_URI = "x-up-proxy-request-uri";

    /**
     * Only the context is taken from the config; the forwarding URL is fixed.
     */
    public TestConverter(ProxyletConfig cfg) throws ProxyletException {
        this.ctx = cfg.getProxyletContext();
        this.forwardUrl = "http://ppg-test.example:50004/servlet/ppg";
    }

    public Multipart.Part convert(String clientId, String sesAddress, final Multipart.Part part)
            throws PushConverterException {
        try {
            // Every exception in the try, including the deliberate one and a NullPointerException
            // from a null clientId, becomes a PushConverterException with PAP status 3006.
            // Returning null tells the caller the request is unchanged.
            if (clientId.equals("+33600000003")) {
                // simulate gw error (PAP status code = 3006)
                throw new Exception("fake error");
            }
            if (!clientId.equals("+33600000001"))
                return null;
            if (this.ctx.isDebugEnabled())
                this.ctx.debug("TestConverter: changing push request for clid "
                        + clientId);
            Multipart.Part newPart = (Multipart.Part) part.clone();
            newPart.addHeader("Foo", "Bar");
            return newPart;
        } catch (Exception e) {
            throw new PushConverterException("convertion error", e, 3006);
        }
    }

    public int forward(final PushMessage message, ClientAddress clientAddress)
            throws Exception {
        if (this.forwardUrl == null)
            return -1;
        String clientAddressSmsAddress = clientAddress.getSmsAddress();
        clientAddress.getSesAddress();
        // A null SMS address throws NullPointerException here. Any address other than the fixed
        // one returns -1 without sending.
        if (!clientAddressSmsAddress.equals("+33600000002"))
            return -1;
        if (this.ctx.isDebugEnabled())
            this.ctx.debug("TestConverter: forwarding push message to "
                    + this.forwardUrl + " ...");
        // The control part is the message's XML for this address, named PushRequest. The content
        // part follows it under the NxBoundary boundary, which the POST content type repeats.
        Multipart.Part ctrlPart = new Multipart.Part();
        ctrlPart.setHeader("Content-Type", "application/xml");
        ctrlPart.setHeader("Content-Disposition", "form-data; name=PushRequest");
        byte[] bytes = message.getControl(clientAddress).getBytes();
        ctrlPart.setData(bytes, 0, bytes.length, false);
        Multipart.Part contPart = message.getContent(clientAddress);
        Multipart multipart = new Multipart("multipart/related", "NxBoundary");
        multipart.addPart(ctrlPart);
        multipart.addPart(contPart);
        HttpClient client = HttpClientFactory
                .newHttpClient(this.forwardUrl);
        client.doPOST("multipart/related; boundary=NxBoundary", multipart
                .getData());
        // Only status 200 counts and returns 1001; anything else is logged and returns 4000.
        if (client.getStatus() != 200) {
            this.ctx
                    .warn("TestConverter: could not forward push request: http status="
                            + client.getStatus());
            return 4000;
        } else
            return 1001;
    }

    private static final byte[] mp1 = "\r\n--Nx\r\n".getBytes();
    private static final byte[] mp2 = "\r\n--Nx--".getBytes();

    private ProxyletContext ctx;
    private String forwardUrl;
}
