/*
 * Exposes JAX-RS endpoints under /adms that manage push devices, their queued commands and raw
 * Redis data. Device state lives in the static in-memory map AdmsDevInfo.totalDevInfoMap, keyed by
 * serial number. Storing commands and reading their results is delegated to the IAdmsDevCmdBiz
 * passed to the constructor. Endpoints that change devices or commands also pass a request body to
 * AdmsPushUtil.syncAdmsServerInfo under their own path: the full body for the enable, option and
 * delete calls, and a reduced one for setCmdList. Replies carry a "retValue" field, as a JSON
 * object or hand-built JSON text, except the Redis flush, which answers in plain text.
 */
package com.zk.adms.router;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.adms.pushsdk.AdmsPushUtil;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.util.GsonUtil;
import com.zk.common.util.Redis;
import com.zk.common.util.Validator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
@Path("/adms")
public class AdmsResource {
	/**
	 * One shared Redis instance backs every raw-data endpoint below.
	 */
	private Redis redis = Redis.getInstance();
	private IAdmsDevCmdBiz admsDevCmdBiz;
	public static Logger log = Logger.getLogger(AdmsResource.class);
	
	/**
	 * The business object owns command persistence and result lookup, and every command endpoint
	 * delegates to it.
	 */
	public AdmsResource(IAdmsDevCmdBiz admsDevCmdBiz) {
		this.admsDevCmdBiz=admsDevCmdBiz;
	}
	
	@POST
    @Path("/setCmdList")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public String setCmdList(JSONObject cmdJson) throws JSONException{
		JSONObject retJson = new JSONObject();
		// A null body is answered with the -2000 code and no command is stored.
		if (Validator.isNull(cmdJson)) {
			retJson.put("retValue", AdmsConstUtil.JSON_OBJECT_NULL);
			return retJson.toString();
		}
		// The id string returned by the business layer is concatenated into the reply inside
		// quotes, without JSON escaping.
		String cmdIdList = admsDevCmdBiz.addCmdList(cmdJson);
		JSONObject routerCmdJson = new JSONObject();
		// Only the serial number and a sync flag are sent on, not the commands. A missing "sn"
		// throws here, after the commands have already been stored.
		routerCmdJson.put("sn", cmdJson.getString("sn"));
		routerCmdJson.put("sync", true);
		AdmsPushUtil.syncAdmsServerInfo("adms/setCmdList", routerCmdJson);
		return "{\"retValue\":\""+cmdIdList+"\"}";
	}
	/**
	 * 设备启用或禁用
	 * @param option
	 * @throws JSONException 
	 */
	@POST
	@Path("/enableOrDisableDev")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public String enableOrDisableDev(JSONObject option) throws JSONException {
		JSONObject retJson = new JSONObject();
		// Each key of the body is a device serial mapped to a boolean, e.g.
		// {"SN1":true,"SN2":false}.
		Iterator<?> snArray = option.keys();
		AdmsDevInfo dev = null;
		boolean ret = false;
		while(snArray.hasNext()) {
			// Each key is guarded separately, so a non-boolean value is logged and the remaining
			// serials are still processed.
			try {
				String devSn = snArray.next().toString();
				boolean enabled = option.getBoolean(devSn);
				dev = AdmsDevInfo.totalDevInfoMap.get(devSn);
				if (dev != null) {
					dev.enableOrDisableDev(enabled);
					// The result is true if at least one serial matched a device in the map.
					// Unknown serials are skipped without any log entry.
					ret = true;
				}
			} catch (Exception e) {
				log.error("exception", e);
			}
		}
		// The whole body is passed on whether or not any device matched.
		AdmsPushUtil.syncAdmsServerInfo("adms/enableOrDisableDev", option);
		retJson.put("retValue", ret);
		return retJson.toString();
	}
	/**
	 * 修改设备选项
	 * @param option
	 * @throws JSONException 
	 */
	@POST
	@Path("/modDevOption")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public String modDevOption(JSONObject option) throws JSONException {
		JSONObject retJson = new JSONObject();
		// Here each serial maps to a JSON array of options that is handed unchanged to the device.
		Iterator<?> snArray = option.keys();
		AdmsDevInfo dev = null;
		boolean ret = false;
		while (snArray.hasNext()) {
			try {
				String devSn = snArray.next().toString();
				JSONArray options = option.getJSONArray(devSn);
				dev = AdmsDevInfo.totalDevInfoMap.get(devSn);
				if (dev != null) {
					dev.modDevOption(options);
					ret = true;
				}
			} catch (Exception e) {
				log.error("exception", e);
			}
		}
		AdmsPushUtil.syncAdmsServerInfo("adms/modDevOption", option);
		retJson.put("retValue", ret);
		return retJson.toString();
	}
	/**
	 * 删除redis中的一些数据
	 * @param keys 以逗号分隔的key
	 * @throws JSONException 
	 */
	@GET
	@Path("/delRedisData")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject delRedisData(@QueryParam("key") String keys) throws JSONException {
		long retValue = 0;
		// Only the whole parameter is trimmed, so "a, b" deletes the keys "a" and " b". The reply
		// is the sum of redis.del results, sent as a string.
		String[] key = keys.trim().split(",");
		if (key != null && key.length > 0) {
			for (int i=0; i<key.length; i++) {
				retValue += redis.del(key[i]);
			}
		}
		return new JSONObject().put("retValue", retValue+"");
	}
	/**
	 * 删除设备信息
	 * @param snArrayJson 为：{"sn":"sn1,sn2,sn3...."}
	 * @throws JSONException 
	 */
	@POST
	@Path("/delDevInfo")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject delDevInfo(JSONObject snArrayJson) throws JSONException {
		boolean ret = false;
		try {
			// Each matched device overwrites the result, so it reflects the last matched serial
			// only. If nothing matches it stays false, and any exception also yields false.
			String[] snList = snArrayJson.getString("sn").trim().split(",");
			AdmsDevInfo dev = null;
			for (String sn : snList) {
				dev = AdmsDevInfo.totalDevInfoMap.get(sn);
				if (dev != null) {
					ret = dev.delDev();
				}
			}
			AdmsPushUtil.syncAdmsServerInfo("adms/delDevInfo", snArrayJson);
		} catch (Exception e) {
			ret = false;
			log.error("exception", e);
		}
		return new JSONObject().put("retValue", ret+"");
	}
	/**
	 * 获取所有的命令
	 * @throws JSONException 
	 */
	@GET
	@Path("/getCmdAll")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject getCmdAll() throws JSONException {
		JSONObject cmdListJson = new JSONObject();
		List<AdmsDevCmd> cmdList = this.admsDevCmdBiz.getCmdAll();
		// The list is serialized with Gson and parsed back into a JSONArray under "CMD".
		cmdListJson.put("CMD", new JSONArray(GsonUtil.toJson(cmdList)));
		return cmdListJson;
	}
	/**
	 * 删除所有的命令
	 * @throws JSONException 
	 */
	@GET
	@Path("/delCmdAll")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject delCmdAll() throws JSONException {
		JSONObject retValue = new JSONObject();
		this.admsDevCmdBiz.delCmdAll();
		// The reply is always SUCCESS ("0"); no outcome from delCmdAll is checked.
		return retValue.put("retValue", AdmsConstUtil.SUCCESS);
	}
	/**
	 * 获取命令结果
	 * @param cmdIdInfoJson
	 * @throws JSONException 
	 */
	@POST
	@Path("/getCmdResult")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject getCmdResult(JSONObject cmdIdInfoJson) throws JSONException {
		return this.admsDevCmdBiz.getCmdResult(cmdIdInfoJson);
	}
	
	/**
	 * 从Redis中获取数据
	 * @param key
	 * @throws JSONException 
	 */
	@GET
	@Path("/getRedisData")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject getRedisData(@QueryParam("key") String key) throws JSONException {
		JSONObject retValue = new JSONObject();
		// Only string, list and set keys are read. Any other type, or a missing key, yields an
		// empty object.
		String type = redis.getType(key);
		if ("string".equals(type)) {
			retValue.put("retValue", redis.get(key));
		} else if ("list".equals(type)) {
			retValue.put("retValue", redis.lrange(key));
		} else if ("set".equals(type)) {
			retValue.put("retValue", redis.smembers(key));
		}
		return retValue;
	}
	/**
	 * 根据设备sn号清除设备中的即时命令和票况命令
	 */
	@POST
	@Path("/delRedisCmd")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject delRedisCmdBySn(JSONObject snJson) throws Exception {
		JSONObject retJson = new JSONObject();
		if (snJson == null) {
			retJson.put("retValue", AdmsConstUtil.JSON_OBJECT_NULL);
			return retJson;
		}
		//先获取设备对象，再操作redis
		String[] snArray = snJson.getString("SN").split(",");
		for (String devSn : snArray) {
			AdmsDevInfo dev = AdmsDevInfo.totalDevInfoMap.get(devSn);
			if (dev != null) {
				//清除即时命令
				dev.clearDevImmeCmd();
				//清除票况命令
				dev.clearDevCommonCmd();
				//更新设备的操作状态
				dev.updateDevOperateState(null,null);
			}else {
				log.error("can't find device from map");
			}
		}
		// The raw comma-separated string is passed on, including serials with no device in the
		// map, with code -1112 and the flag true. The common-command variant passes -1111 and
		// false.
		this.admsDevCmdBiz.dealClearDevCmdResult(snJson.getString("SN"), AdmsConstUtil.ADMSCMD_MANUALLY_DELETED, true);
		retJson.put("retValue", "SUCCESS");
		return retJson;
	}
	/**
	 * 删除redis中全部数据
	 */
	@POST
	@Path("/delRedisAllData")
	@Produces({MediaType.APPLICATION_JSON,MediaType.APPLICATION_XML})
	public String delRedisAllData() {
		try {
			// flushAll removes every key in the Redis store, not just ADMS keys. Success and
			// failure are reported as plain text.
			redis.flushAll();
			return "success";
		} catch (Exception e) {
			return "fail";
		}
	}
	/**
	 * 根据设备sn号清除设备中的票况命令
	 */
	@POST
	@Path("/delRedisCommonCmd")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public JSONObject delRedisCommonCmdBySn(JSONObject snJson) throws Exception {
		JSONObject retJson = new JSONObject();
		if (snJson == null) {
			retJson.put("retValue", AdmsConstUtil.JSON_OBJECT_NULL);
			return retJson;
		}//清除票况信息。并将设备的操作状态恢复默认
		// Unlike delRedisCmdBySn, immediate commands are left alone, and unknown serials are
		// skipped without logging.
		String[] snArray = snJson.getString("SN").split(",");
		for (String devSn : snArray) {
			AdmsDevInfo dev = AdmsDevInfo.totalDevInfoMap.get(devSn);
			if (dev != null) {
				//清除票况命令
				dev.clearDevCommonCmd();
				//更新设备的操作状态
				dev.updateDevOperateState(null,null);
			}
		}
		this.admsDevCmdBiz.dealClearDevCmdResult(snJson.getString("SN"), AdmsConstUtil.ADMSCMD_DELETED_FROMSYNCDATA, false);
		retJson.put("retValue", "SUCCESS");
		return retJson;
	}
	
	/**
	 * 获取设备的在线状态统计
	 */
	@POST
	@Path("/getDeviceStatistics")
	@Produces({MediaType.APPLICATION_JSON,MediaType.APPLICATION_XML})
	public JSONObject getDeviceStatistics() throws Exception {
		//统计内存中的设备，connect为1表示在线
		Map<String, AdmsDevInfo> admsMap = AdmsDevInfo.totalDevInfoMap;
		int onlineCount = 0;
		int offlineCount = 0;
		// Only connect == 1 counts as online; any other value counts as offline. With three
		// devices at 1, 0 and 2, the counts are online 1 and offline 2.
		for (String key : admsMap.keySet()) {
			if (admsMap.get(key).connect == 1) {
				onlineCount++;
			} else {
				offlineCount++;
			}
		}
		JSONObject retJson = new JSONObject();
		retJson.put("onlineCount", onlineCount);
		retJson.put("offlineCount", offlineCount);
		// The total is read from the map again rather than summed from the two counters.
		retJson.put("total", AdmsDevInfo.totalDevInfoMap.size());
		retJson.put("retValue", "SUCCESS");
		return retJson;
	}
}
