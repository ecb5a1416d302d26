/*
 * Handles three device-facing HTTP exchanges for push-mode devices: receiving command results,
 * serving firmware downloads, and handing out pending commands. Each method first asks
 * AdmsPushUtil.checkDevValid for a list whose first element is a status string and, when that is
 * "OK", whose second element is the device's AdmsPushDevInfo; device state is touched only after
 * that. Replies are plain text written straight to the response, with "406" after any exception,
 * and each method returns null, so callers rely only on what was written. Failures are also
 * recorded on the device through updateDevOperateState with an operation name and a negative code.
 */
package com.zk.adms.pushsdk;

import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.common.util.B64;
import com.zk.common.util.FileUtil;
import com.zk.common.util.PropertiesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AdmsDevCmdDeal {
    private final Logger log = Logger.getLogger(this.getClass());
    /**
     * Shared helper that validates the calling device and reads request bodies; it is created once
     * for each AdmsDevCmdDeal instance.
     */
    private AdmsPushUtil pushUtil = new AdmsPushUtil();

    /**
     * 设备上报命令执行结果
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @return null
     * @throws IOException e
     */
    public String dealCmdResult(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.addHeader("Content-Type", "text/plain");
        String retInfo = null;
        AdmsPushDevInfo pushDev = null;
        String cmdReturn = null;
        try {
            // Element 0 is the status text echoed back to the device; element 1 is cast and used
            // only when that status is "OK".
            List<Object> checkInfo = pushUtil.checkDevValid(request);
            retInfo = checkInfo.get(0).toString();
            if (retInfo.equals("OK")) {
                pushDev = (AdmsPushDevInfo) checkInfo.get(1);
                // The whole request body is the command result; it is logged and handed to the
                // device object together with its serial.
                cmdReturn = pushUtil.getStreamData(request);
                log.info("----------PushDevice_" + pushDev.devSn + " receives the command execution results = " + cmdReturn);
                pushDev.addCmdReturn(cmdReturn, pushDev.devSn);
            }
        } catch (Exception e) {
            log.error("dealCmdResult  error", e);
            // pushDev is still null if validation itself threw, so in that case no device state is
            // updated.
            if (pushDev != null)
                pushDev.updateDevOperateState("GET_RT_LOG", "-307");
            retInfo = "406";
        }
        // The reply is the validation status ("OK" on success) unless the catch block replaced it
        // with "406".
        response.getWriter().write(retInfo);
        return null;
    }

    /**
     * 设备下载升级固件
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @return null
     * @throws IOException e
     */
    public String upgradeFirmware(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // ISO-8859-1 maps each byte 0-255 to exactly one character, so raw output keeps one
        // character per file byte; the no-store, no-cache and Expires 0 headers keep
        // intermediaries from reusing an earlier firmware body.
        response.addHeader("Content-Type", "text/plain;charset=ISO-8859-1");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        String retInfo = null;
        AdmsPushDevInfo pushDev = null;
        BufferedInputStream bufferedInPutStream = null;
        FileInputStream inputFile = null;
        File file = null;
        String filePath = null;
        ByteArrayOutputStream outStream = null;
        try {
            List<Object> checkInfo = pushUtil.checkDevValid(request);
            retInfo = checkInfo.get(0).toString();
            if (retInfo.equals("OK")) {
                pushDev = (AdmsPushDevInfo) checkInfo.get(1);
                // Marks the upgrade as started with "0" before the download; the catch block
                // overwrites this with "-1006" if any later step fails.
                pushDev.updateDevOperateState("UPGRADE", "0");
                // Base64 is the default; only datacode=original switches to raw bytes, while a
                // missing or any other value keeps Base64.
                boolean isB64Code = true;
                if (request.getParameter("datacode") != null) {
                    if ("original".equals(request.getParameter("datacode"))) {
                        isB64Code = false;
                    }
                }
                log.info("------------PushDevice_" + pushDev.devSn + "  upgrade start...");
                String url = request.getParameter("url").replace("*", ":").replace("\\", "/");
                // The returned local path is deleted in the finally block once it has been
                // assigned.
                filePath = FileUtil.downloadFile(url, request);
                file = new File(filePath);
                inputFile = new FileInputStream(file);
                bufferedInPutStream = new BufferedInputStream(inputFile);
                outStream = new ByteArrayOutputStream();
                int cursor = 0;
                // The file is read in 7680-byte chunks, but every chunk is collected in memory, so
                // the whole image is held before it is encoded.
                int MAX_BYTE = 7680;
                byte[] tempbytes = new byte[MAX_BYTE];
                String ret = "";
                while ((cursor = bufferedInPutStream.read(tempbytes)) != -1) {
                    outStream.write(tempbytes, 0, cursor);
                }
                if (isB64Code)
                    ret = B64.encode(outStream.toByteArray());
                else
                    ret = new String(outStream.toByteArray(), "ISO-8859-1");
                // The length is taken from the character count, which matches the bytes sent only
                // while each character is written as a single byte.
                response.setContentLength(ret.length());
                response.getWriter().write(ret);
                response.getWriter().flush(); // flush
                response.getWriter().close();
                tempbytes = null;
                log.info("-----------PushDevice_" + pushDev.devSn + "  upgrade end...");
            } else {
                // Validation failed: the status is echoed and no file is downloaded.
                response.getWriter().write(retInfo);
            }
        } catch (Exception e) {
            log.error("upgradeFirmware error", e);
            if (pushDev != null) {
                pushDev.updateDevOperateState("UPGRADE", "-1006");
            }
            response.getWriter().write("406");
        } finally {
            if (bufferedInPutStream != null)
                bufferedInPutStream.close();
            if (filePath != null)
                FileUtil.deleteFile(filePath);
            if (outStream != null)
                outStream.close();
        }
        return null;
    }

    /**
     * 设备请求命令
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @return null
     * @throws IOException e
     */
    public String requestCmd(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.addHeader("Content-Type", "text/plain;charset=utf-8");
        String retInfo = null;
        AdmsPushDevInfo pushDev = null;
        try {
            List<Object> checkInfo = pushUtil.checkDevValid(request);
            retInfo = checkInfo.get(0).toString();
            if (retInfo.equals("OK")) {
                pushDev = (AdmsPushDevInfo) checkInfo.get(1);
                StringBuffer cmdBuffer = new StringBuffer();
                // getCmd appends any pending commands to the buffer; an empty buffer means no
                // command is waiting.
                pushDev.getCmd(cmdBuffer);
                if (cmdBuffer.length() > 0) {
                    // The encoding defaults to the adms.pushUnicode property; "att" devices whose
                    // devInfoJson has language "83" switch to GB2312, and "pos" devices always use
                    // GB18030.
                    String unicode = PropertiesUtil.getValue("adms.pushUnicode");
                    if ("att".equals(pushDev.module)) {
                        if (pushDev.devInfoJson.has("language") && "83".equals(pushDev.devInfoJson.getString("language"))) {
                            unicode = "GB2312";
                        }
                    } else if ("pos".equals(pushDev.module)) {
                        unicode = "GB18030";
                    }
                    // Set before getWriter is first called, since the servlet API ignores a
                    // character encoding set after the writer has been obtained.
                    response.setCharacterEncoding(unicode);
                    response.getWriter().write(cmdBuffer.toString());
                    log.debug("------------PushDevice_" + pushDev.devSn + " request cmd:\n" + cmdBuffer.toString());
                } else {
                    // With no commands waiting, the reply is retInfo, which is "OK" at this point.
                    response.getWriter().write(retInfo);
                    log.debug("------------PushDevice_" + pushDev.devSn + " request cmd, no any cmd");
                }
            } else {
                response.getWriter().write(retInfo);
            }
        } catch (Exception e) {
            log.error("requestCmd error", e);
            if (pushDev != null) {
                pushDev.updateDevOperateState("GET_RT_LOG", "-1006");
            }
            response.getWriter().write("406");
        }
        return null;
    }
}
