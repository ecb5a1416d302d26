/*
 * Intercepts every request under /iclock/ and adds per-device transport encryption around the
 * downstream handlers. A request with options=all records in devicesMap whether the device, keyed
 * by its SN parameter, is encrypted, and wraps the reply to announce it. Exchange requests with
 * type publickey and then factors set up a native crypto connection per SN in devicesConnectMap;
 * factors fails without the earlier publickey step. Later requests from encrypting devices get
 * their body decrypted and their written reply encrypted through wrappers, and both static maps
 * are shared across threads and filter instances.
 */
package com.zk.adms.encrypt.filter;

import java.io.ByteArrayInputStream;
import com.zk.adms.pushsdk.AdmsPushUtil;
import com.zk.common.util.ClassUtil;
import com.zkteco.ZKCryptoClientService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebFilter("/iclock/*")
public class EncryptFilter implements Filter {

    private static final Logger logger;
    /**
     * Per-SN flags from the latest options=all request; an SN with no entry is treated as
     * unencrypted when deciding on wrappers.
     */
    private static ConcurrentHashMap<String, SimpleDeviceInfo> devicesMap;
    /**
     * Native connection handle per SN, created on the first publickey exchange and reused by the
     * factors exchange and both wrappers; this filter adds entries but never removes them.
     */
    private static ConcurrentHashMap<String, Long> devicesConnectMap;

    /**
     * 加载ZKCryptoClient.dll,该dll放到classpath下的dll/<位数>/目录
     */
    static {
        // sun.arch.data.model gives the JVM bit width, so the library matches it; if System.load
        // throws, class initialisation fails and the filter cannot be used.
        String dllPath = ClassUtil.getClassPath() + "dll/" + System.getProperty("sun.arch.data.model") + "/";
        System.load(dllPath + "ZKCryptoClient.dll");

        logger = Logger.getLogger(EncryptFilter.class);

        devicesMap = new ConcurrentHashMap<String, SimpleDeviceInfo>();
        devicesConnectMap = new ConcurrentHashMap<String, Long>();
    }
    
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest hRequest = (HttpServletRequest) request;
        HttpServletResponse hResponse = (HttpServletResponse) response;

        String url = hRequest.getRequestURI();
        // SN identifies the device throughout: it keys both maps and is handed to the writers.
        final String sn = hRequest.getParameter("SN");
        //cpos接口不走加密

        String requestPath = hRequest.getPathInfo();
        // These POS paths skip only the registration branch; with other parameters they still go
        // through the later branches.
        Boolean isPos = requestPath.startsWith("/cpos") || requestPath.startsWith("/posrequest")
                        || requestPath.startsWith("/posdevicecmd");
        // The encryption decision is remade on every such request and overwrites the earlier entry
        // for this SN.
        if((("all").equals(hRequest.getParameter("options"))) && (!isPos)) {
            String pushVer = hRequest.getParameter("pushver");
            String language = hRequest.getParameter("language");
            
            Boolean isAtt = false;	//pushver和language是att设备独有的
            if((pushVer != null) && (language != null)) {
                isAtt = true;
            }
            SimpleDeviceInfo simpleDeviceInfo = new SimpleDeviceInfo();	
            
            if(isAtt)
            {
            	simpleDeviceInfo.setIsAtt(true);
                // A non-negative compareVersion result enables encryption: with language present,
                // pushver 2.4.0 is encrypted and 2.2.0 is not.
                if(AdmsPushUtil.compareVersion(pushVer, "2.3.0") >= 0)
                {
                    simpleDeviceInfo.setEncrypt(true);
                } else {
                    simpleDeviceInfo.setEncrypt(false);
                }
            }else{
            	simpleDeviceInfo.setIsAtt(false);
            	
                // Without language, a device needs pushver 3.1.1 or later; with no pushver at all
                // it stays unencrypted.
                if(pushVer != null) {
                    if(AdmsPushUtil.compareVersion(pushVer, "3.1.1") >= 0)
                    {
                        simpleDeviceInfo.setEncrypt(true);
                    } else {
                        simpleDeviceInfo.setEncrypt(false);
                    }
                } else {
                    simpleDeviceInfo.setEncrypt(false);
                }
            }
            devicesMap.put(sn, simpleDeviceInfo);
            // Only the reply is wrapped here, so InitWriter can add the encryption announcement to
            // the text the handler writes; the request body passes unchanged.
            if(devicesMap.get(sn).getEncrypt()) {
                InitResponseWrapper responseWrapper = new InitResponseWrapper(hResponse, sn);
                chain.doFilter(hRequest, responseWrapper);
            } else {
                //若不加密,则直接返回
                chain.doFilter(hRequest, hResponse);
            }

        } else if(url.endsWith("exchange")) {
            // For types publickey and factors the filter answers itself and the chain is never
            // called; any other type reaches the normal handler.
            String type = request.getParameter("type");
            if("publickey".equals(type)) {
                doExchangeKey(hRequest, hResponse);
                return;
            } else if("factors".equals(type)) {
                doExchangeFactor(hRequest, hResponse);
                return;
            }
            chain.doFilter(hRequest, hResponse);
        } else {
            String contentLength = StringUtils.trimToEmpty(hRequest.getHeader("content-length"));
            // An absent SN or one with no registration entry counts as unencrypted.
            Boolean encrypt = (sn != null && devicesMap.get(sn) != null) ? devicesMap.get(sn).getEncrypt() : false;
            // With an empty or zero Content-Length there is no body to decrypt, so at most the
            // response is wrapped.
            if(contentLength.equals("") || (Integer.parseInt(contentLength) == 0)) {
                if(encrypt) {
                    chain.doFilter(hRequest, new MyResponseWrapper(hResponse, sn));
                } else {
                    chain.doFilter(hRequest, hResponse);
                }
                return;
            } else if(encrypt != null) {
                if(encrypt) {
                    // Both directions are wrapped: the handler reads decrypted bytes, and text it
                    // writes through getWriter is encrypted.
                    MyRequestWrapper requestWrapper = new MyRequestWrapper(hRequest);
                    MyResponseWrapper responseWrapper = new MyResponseWrapper(hResponse, sn);
                    chain.doFilter(requestWrapper, responseWrapper);
                } else {
                    chain.doFilter(hRequest, hResponse);
                }
            } else {
                chain.doFilter(hRequest, hResponse);
            }
        }
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        // Initialises the native client once at startup, then blocks filter initialisation for two
        // seconds; the returned handle is not stored.
        ZKCryptoClientService.init();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * First exchange step: gets or creates the SN's connection, sets a fixed 4-byte value and the
     * device's public key on it, reads back the server key and answers PublicKey=<key>; any
     * nonzero native status returns with an empty body.
     */
    private void doExchangeKey(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String sn = request.getParameter("SN");
        Long connect = devicesConnectMap.get(sn);
        if(connect == null) {
            // The connection is created only on the first publickey exchange for this SN; later
            // exchanges reuse the same handle.
            connect = ZKCryptoClientService.init();
            devicesConnectMap.put(sn, connect);
        }

        String publicKey = getStreamDataForAtt(request);
        // Drops the first 10 characters of the trimmed body; the key text follows them.
        publicKey = publicKey.substring(10);

        //ServR2(4字节)
        int r2 = 54321;

        // intToByteArray gives the value low byte first, and 4 is its length.
        int ret = ZKCryptoClientService.setParameter(connect,
                4, intToByteArray(r2), 4);
        if(0 != ret) {
            return;
        }
        byte[] publicKeyClient = new byte[2048];
        int[] retPubKeyClientSize = new int[1];
        // The array passes in the 2048-byte capacity, and its first element is then used as the
        // returned key length when building the String.
        retPubKeyClientSize[0] = 2048;
        ret = ZKCryptoClientService.getParameter(connect,
                2,
                publicKeyClient, retPubKeyClientSize);
        String publicKeyFinal = "";
        if(0 != ret) {
            return;
        }
        publicKeyFinal = new String(publicKeyClient, 0, retPubKeyClientSize[0]);

        try {
            byte[] publicKeyBuffer = new byte[2048];
            byte[] publicKeyBytes = publicKey.getBytes();
            // Keys longer than the 2048-byte buffer get an empty reply; shorter ones are copied
            // into the start of a zeroed buffer.
            if(publicKeyBytes.length > publicKeyBuffer.length) {
                return;
            }
            for(int i=0;i<publicKeyBytes.length;i++){
                publicKeyBuffer[i] = publicKeyBytes[i];
            }

            ret = ZKCryptoClientService.setParameter(connect,
                    3,
                    publicKeyBuffer, publicKey.length());

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if(0 != ret) {
            return;
        }
        try {
            response.getWriter().write("PublicKey=" + publicKeyFinal);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second exchange step: needs the connection made by the publickey exchange, otherwise it
     * replies with an empty body; it sets the device factors and answers Factors=<value read back
     * from the connection>.
     */
    private void doExchangeFactor(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String sn = request.getParameter("SN");
        String deviceFactors = getStreamDataForAtt(request);
        Long connect = devicesConnectMap.get(sn);
        if(connect == null) {
            return;
        }

        // Drops the first 8 characters of the trimmed body before the factors text.
        deviceFactors = deviceFactors.substring(8);

        byte[] factorsBuffer = new byte[1024];
        byte[] deviceFactorsBytes = deviceFactors.getBytes();
        // Factors over 1024 bytes get an empty reply; the setter is passed 344 as the length
        // whatever the text length is.
        if(deviceFactorsBytes.length > factorsBuffer.length) {
            return;
        }
        for(int i=0;i<deviceFactorsBytes.length;i++){
            factorsBuffer[i] = deviceFactorsBytes[i];
        }
        int ret = -999;
        ret = ZKCryptoClientService.setParameter(connect,
                1,
                factorsBuffer, 344);

        if(ret != 0) {
            return;
        }
        byte[] r2Encrypted = new byte[1024];
        int[] nR2EncryptedLen = new int[1];
        nR2EncryptedLen[0] = 1024;
        ret = ZKCryptoClientService.getParameter(connect,
                4,
                r2Encrypted, nR2EncryptedLen);

        String factor = "";
        if(0 != ret) {
            return;
        }

        factor = new String(r2Encrypted, 0, nR2EncryptedLen[0]);
        try {
            response.getWriter().write("Factors=" + factor);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private static byte[] getStreamData(HttpServletRequest request) {
        try {
            InputStream inputStream = request.getInputStream();
            int len = 0;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            inputStream.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole body as UTF-8 lines and joins them without line breaks, then trims; it
     * consumes the request stream, and an empty body yields an empty string.
     */
    private static String getStreamDataForAtt(HttpServletRequest request) throws IOException {

        StringBuilder bufferData = new StringBuilder();
        BufferedReader br = null;
        try {
            request.setCharacterEncoding("utf-8");
            br = new BufferedReader(new InputStreamReader(request.getInputStream(), "utf-8"));

            String inline = "";
            while( (inline = br.readLine()) != null) {
                bufferData.append(inline);
            }
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bufferData.toString().trim();
    }

    /**
     * Little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}; shifting the top byte may
     * sign-extend, but the byte cast keeps only the low 8 bits.
     */
    private static byte[] intToByteArray(int number) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (0xFF & number);
        ret[1] = (byte) ((0xFF00 & number) >> 8);
        ret[2] = (byte) ((0xFF0000 & number) >> 16);
        ret[3] = (byte) ((0xFF000000 & number) >> 24);

        return ret;
    }

    /**
     * Exposes the decrypted in-memory body as a ServletInputStream; only the single-byte read is
     * delegated, and asynchronous reading is not supported.
     */
    class MyServletInputStream extends ServletInputStream {

        private InputStream inputStream;

        public MyServletInputStream(InputStream inputStream){
           this.inputStream = inputStream;
        }

        @Override
        public int read() throws IOException {
            return inputStream.read();
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(javax.servlet.ReadListener readListener) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Replaces the body with its decrypted form once the SN has a crypto connection; before the
     * key exchange the original stream is returned.
     */
    class MyRequestWrapper extends HttpServletRequestWrapper {

        private HttpServletRequest request;

        public MyRequestWrapper(HttpServletRequest request){
            super(request);
            this.request = request;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {

            //还未交换密钥,按明文读
            if(devicesConnectMap.get(request.getParameter("SN")) == null) {
                return super.getInputStream();
            }

            // The encrypted body is read in full before the length check and decryption.
            String data = getStreamDataForAtt(request);

            if(Integer.parseInt(request.getHeader("Content-Length")) == 0)
            {
                return super.getInputStream();
            }

            byte[] decryptedBody = null;

            //解密
            String[] datas = data.split("\0");
            // The body holds base64 segments separated by NUL; each is decrypted on its own and
            // the results are joined with one NUL byte, so A NUL B becomes dec(A) NUL dec(B).
            for(String d : datas) {
                long connect = devicesConnectMap.get(request.getParameter("SN"));

                // Decoded base64 is never longer than its input, so the input length is the output
                // capacity; the size array then holds the actual length.
                byte[] decryptData = new byte[d.getBytes().length];
                int[] retDecryptDataSize = new int[1];
                retDecryptDataSize[0] = d.getBytes().length;

                int ret = ZKCryptoClientService.decryptDataBase64(connect,
                        d.getBytes(),
                        retDecryptDataSize[0],
                        decryptData,
                        retDecryptDataSize);

                byte[] realDecryptData = new byte[retDecryptDataSize[0]];
                System.arraycopy(decryptData, 0, realDecryptData, 0 ,retDecryptDataSize[0]);

                // One failing segment aborts the whole read with an IOException carrying the
                // native status.
                if(0 != ret) {
                    throw new IOException("server decrypt failed, ret:" + ret);
                }
                byte[] separator = "\0".getBytes();

                if(decryptedBody != null) {
                    decryptedBody = ArrayUtils.addAll(ArrayUtils.addAll(decryptedBody, separator), realDecryptData);
                } else {
                    decryptedBody = ArrayUtils.addAll(decryptedBody, realDecryptData);
                }
            }

            InputStream retIs = new ByteArrayInputStream(decryptedBody, 0, decryptedBody.length);
            return new MyServletInputStream(retIs);
        }
    }

    /**
     * Replaces text passed to write(String) with its encrypted base64 form, using the connection
     * of the SN given at construction.
     */
    class MyWriter extends PrintWriter {

        private String sn;

        public MyWriter(Writer out, String sn) {
            super(out);
            this.sn = sn;
        }

        public void write(String s) {
            try {
                String sendData = s;

                Long connect = devicesConnectMap.get(sn);

                String code = "";
                // isAtt devices have their text encoded as GBK before encryption, others as UTF-8;
                // this lookup needs a registration entry for the SN.
                if(devicesMap.get(sn).getIsAtt()) {
                    code = "gbk";
                } else {
                    code = "utf-8";
                }

                // Before the key exchange the text goes out as plain text.
                if(connect == null) {
                    super.write(s);
                    return;
                }
                //最终长度是[（原始长度+25+2）/3]*4
                int paddedLength = (sendData.getBytes(code).length + 25)*16/16;
                int base64Length = ((paddedLength + 2) / 3) * 4;
                byte[] encryptData = new byte[base64Length];
                int[] retEncryptDataSize = new int[1];
                retEncryptDataSize[0] = base64Length;
                int ret = 0;
                try {
                    ret = ZKCryptoClientService.encryptDataBase64(connect,
                            sendData.getBytes(code),
                            sendData.getBytes(code).length,
                            encryptData,
                            retEncryptDataSize);
                } catch (Exception e) {
                    logger.error("encrypt error", e);
                }

                // On a nonzero status nothing is written for this call, so that text never reaches
                // the device.
                if(0 != ret) {
                    logger.debug("server encrypt failed, ret:" + ret);
                    return;
                }

                sendData = new String(encryptData, 0, retEncryptDataSize[0]);

                super.write(sendData);
            } catch (Exception e) {
                logger.error("encrypt error", e);
            }
        }
    }

    /**
     * Each getWriter call wraps the underlying writer in a new MyWriter, so any writer the handler
     * obtains encrypts its write(String) calls.
     */
    class MyResponseWrapper extends HttpServletResponseWrapper {

        private String sn;

        private MyWriter myWriter;

        public MyResponseWrapper(HttpServletResponse response, String sn) {
            super(response);
            this.sn = sn;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            myWriter = new MyWriter(super.getWriter(), sn);
            return myWriter;
        }
    }

    /**
     * Rewrites each write(String): adds a trailing newline if missing, removes an Encrypt=0 line,
     * then appends PushProtVer and Encrypt=1; for a non-isAtt device, A=1 newline Encrypt=0
     * newline becomes A=1 newline PushProtVer=3.1.1 newline Encrypt=1.
     */
    class InitWriter extends PrintWriter {

        private String sn;

        public InitWriter(Writer out, String sn) {
            super(out);
            this.sn = sn;
        }

        public void write(String s) {
            String sendData = s;
            if(!s.endsWith("\n")) {
                sendData += "\n";
            }

            String version = "";
            if(devicesMap.get(sn).getIsAtt()) {
                version = "2.4.0";
            } else {
                version = "3.1.1";
            }
            sendData = sendData.replace("Encrypt=0\n", "");
            sendData = sendData + "PushProtVer=" + version + "\n" + "Encrypt=1";

            super.write(sendData);
        }
    }

    /**
     * Hands out a new InitWriter on each getWriter call, so the handler's registration reply is
     * rewritten before it reaches the device.
     */
    class InitResponseWrapper extends HttpServletResponseWrapper {

        private String sn;

        private InitWriter initWriter;

        public InitResponseWrapper(HttpServletResponse response, String sn) {
            super(response);
            this.sn = sn;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            initWriter = new InitWriter(super.getWriter(), sn);
            return initWriter;
        }
    }
}
