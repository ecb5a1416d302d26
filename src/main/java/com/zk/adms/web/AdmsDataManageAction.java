/*
 * Controller actions that let an operator inspect and clean a Redis store over HTTP. The main
 * action is a small console: it parses a typed command and answers in redis-cli style text. Other
 * actions read one key's value or length, list keys, or delete keys or all data. Each action reads
 * request parameters and calls either the shared Redis wrapper or the raw Jedis connection. The
 * result goes out through the inherited writerRetData or writerRetResult with retStr set, and the
 * action returns null because it has already written the response. Device command queues are found
 * by the key prefixes PUSH_IMME_CMD_, PUSH_COMMON_CMD_ and PUSH_COMMON_WAIT_CMD_ followed by a
 * serial number.
 */
package com.zk.adms.web;

import com.zk.common.util.Redis;
import com.zk.common.util.Validator;
import com.zk.common.web.BaseAction;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

import redis.clients.jedis.Jedis;

@Controller
@Scope("prototype")
public class AdmsDataManageAction extends BaseAction {
	/**
	 * Used for error logging in this class; the info messages below go through the inherited
	 * logger field instead.
	 */
	private Logger log = Logger.getLogger(getClass());

	/** Redis数据库服务 */
	private Redis redis = Redis.getInstance();
	/** Redis数据库服务 */
	private Jedis jedis = Redis.getJedis();
	
    /**
     * Only returns the result name; no Redis data is loaded for it.
     */
    public String getAll() {
        return "getAll";
    }

    /**
     * 执行Redis CMD
     * @return
     */
    public String redisCmd() {
        // valueBuff collects command output and resultStr holds error or empty-result text. At the
        // end valueBuff is sent if anything was appended, otherwise resultStr.
        JSONObject retJson = new JSONObject();
        StringBuilder valueBuff = new StringBuilder();
        // 要执行的redis命令
        String redisCmd = request.getParameter("redisCmd");
        String resultStr = "";
        try {
            if(Validator.isNotNull(redisCmd)) {
                // Collapsing whitespace lets split(" ") yield one token per word, e.g. "  get
                // foo " becomes "get foo" and then ["get", "foo"].
                redisCmd = redisCmd.replaceAll("\\s+", " ").trim();
                // ping
                if("ping".equalsIgnoreCase(redisCmd)) {
                    String cmdValue = this.redis.ping();
                    if(Validator.isNotNull(cmdValue)) {
                        valueBuff.append(cmdValue);
                    }
                }
                // type
                else if(redisCmd.toLowerCase().startsWith("type")) {
                    String[] cmdArray = redisCmd.split(" ");
                    if(cmdArray.length == 2) {
                        // Double quotes are stripped from the key, so type "a" and type a query
                        // the same key.
                        String cmdValue = this.redis.getType(cmdArray[1]
                                .replace("\"", ""));
                        if(Validator.isNotNull(cmdValue)) {
                            valueBuff.append(cmdValue);
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'type' command";
                    }
                }
                // get
                else if(redisCmd.toLowerCase().startsWith("get")) {
                    String[] cmdArray = redisCmd.split(" ");
                    if(cmdArray.length == 2) {
                        String cmdValue = this.redis.get(cmdArray[1]
                                .replace("\"", ""));
                        if(Validator.isNotNull(cmdValue)) {
                            valueBuff.append(cmdValue);
                        }
                        else {
                            resultStr = "(nil)";
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'get' command";
                    }
                }
                // set
                else if(redisCmd.toLowerCase().startsWith("set")) {
                    // Unlike the other branches, set stores key and value with any quotes left in.
                    // A value containing spaces splits into more than three tokens and gets the
                    // argument error.
                    String[] cmdArray = redisCmd.split(" ");
                    if(cmdArray.length == 3) {
                        this.redis.set(cmdArray[1], cmdArray[2]);
                        resultStr = "OK";
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'set' command";
                    }
                }
                // keys
                else if(redisCmd.toLowerCase().startsWith("keys")) {
                    String[] cmdArray = redisCmd.split(" ");
                    if(cmdArray.length == 2) {
                        // The argument is wrapped in asterisks, so this is a substring search:
                        // keys PUSH looks up the pattern *PUSH*.
                        Set<String> keys = this.redis.keys("*"
                                + cmdArray[1].replace("\"", "") + "*");
                        if(Validator.isNotNull(keys)) {
                            // Key listing is numbered from 1, while list listings further down are
                            // numbered from 0.
                            int i = 1;
                            for(String str : keys) {
                                valueBuff.append(i).append(") ").append(str
                                        + "\r\n");
                                i++;
                            }
                        }
                        else {
                            resultStr = "(empty list or set)";
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'keys' command";
                    }
                }
                // llen
                else if(redisCmd.toLowerCase().startsWith("llen")) {
                    String[] cmdArray = redisCmd.split(" ");
                    if(cmdArray.length == 2) {
                        long cmdValue = this.redis.llenKey(cmdArray[1].replace(
                                "\"", ""));
                        if(Validator.isNotNull(cmdValue)) {
                            valueBuff.append("(integer) ").append(cmdValue);
                        }
                        else {
                            valueBuff.append("(integer) 0");
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'llen' command";
                    }
                }
                // lrange
                else if(redisCmd.toLowerCase().startsWith("lrange")) {
                    String[] cmdArray = redisCmd.split(" ");
                    if(cmdArray.length == 4) {
                        String key = cmdArray[1].replace("\"", "");
                        String startStr = cmdArray[2].replace("\"", "");
                        String endStr = cmdArray[3].replace("\"", "");

                        // A non-numeric start falls back to 0, but a non-numeric end falls back to
                        // 0 rather than -1. For example, lrange q 0 x asks for the range 0..0,
                        // which is at most the first element.
                        int start = 0;
                        int end = -1;

                        if(NumberUtils.isNumber(startStr)) {
                            start = NumberUtils.toInt(startStr);
                        }
                        else {
                            start = 0;
                        }
                        if(NumberUtils.isNumber(endStr)) {
                            end = NumberUtils.toInt(endStr);
                        }
                        else {
                            end = 0;
                        }

                        List<String> values = this.redis.lrange(key, start,
                                end);
                        if(Validator.isNotNull(values)) {
                            // Each element is written as index, ") ", value and CRLF, e.g. "0)
                            // a\r\n1) b\r\n".
                            for(int i = 0; i < values.size(); i++) {
                                valueBuff.append(i).append(") ").append(values
                                        .get(i) + "\r\n");
                            }
                        }
                        else {
                            resultStr = "(empty list or set)";
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'lrange' command";
                    }
                }
                // info
                else if(redisCmd.toLowerCase().startsWith("info")) {
                    // info and dbsize take no arguments; anything after the name fails the exact
                    // match and yields the argument error.
                    if("info".equalsIgnoreCase(redisCmd)) {
                        String cmdValue = jedis.info();
                        if(Validator.isNotNull(cmdValue)) {
                            valueBuff.append(cmdValue);
                        }
                        else {
                            resultStr = "(nil)";
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'info' command";
                    }
                }
                // dbsize
                else if(redisCmd.toLowerCase().startsWith("dbsize")) {
                    if("dbsize".equalsIgnoreCase(redisCmd)) {
                        Long cmdValue = jedis.dbSize();
                        if(Validator.isNotNull(cmdValue)) {
                            valueBuff.append("(integer) ").append(cmdValue);
                        }
                        else {
                            valueBuff.append("(integer) 0");
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'dbsize' command";
                    }
                }
                // echo
                else if(redisCmd.toLowerCase().startsWith("echo")) {
                    String[] cmdArray = redisCmd.split(" ");
                    if(cmdArray.length == 2) {
                        String cmdValue = this.jedis.echo(cmdArray[1].replace(
                                "\"", ""));
                        if(Validator.isNotNull(cmdValue)) {
                            valueBuff.append(cmdValue);
                        }
                        else {
                            resultStr = "(nil)";
                        }
                    }
                    else {
                        resultStr = "(error) ERR wrong number of arguments for 'echo' command";
                    }
                }
                else {
                    // The whole normalised command is echoed back inside the error text.
                    resultStr = "(error) ERR unknown command '" + redisCmd
                            + "'";
                }
            }
            else {
                // An empty or missing redisCmd parameter answers "(nil)" with status ok.
                resultStr = "(nil)";
            }
            // The buffer object itself is stored when non-empty, so a command with output never
            // shows resultStr.
            retJson.put("values",
                    Validator.isNotNull(valueBuff.toString()) ? valueBuff
                            : resultStr);
            retStr = "ok";
        }
        catch(Exception e) {
            // On an exception the JSON may lack the values entry, because put is the last step
            // inside the try.
            retStr = "400";
            log.error("exception", e);
        }
        writerRetData(retStr, msgStr, retJson);
        return null;
    }

	/**
	 * 清除所有Redis数据
	 * @return
	 * @throws IOException
	 */
	public String delRedisAllData() throws IOException  {
		// FLUSHALL removes every key in every Redis database. No exception is caught here, so a
		// failure propagates instead of writing a 400 status.
		this.redis.flushAll();
		logger.info("Remove all Redis data <flushAll()>");
		
		retStr = "ok";
		writerRetResult(retStr, msgStr);
		return null;
	}

	/**
	 * 清除所有Redis命令
	 * @return
	 */
	public String delRedisAllCmd() {
		try {
			Set<String> immeCmdKeys;
			Set<String> commonCmdKeys;

			// The immediate and common key sets go straight to delRedisByKey, which iterates them.
			// Only the wait set is guarded by a Validator check before deletion.
			immeCmdKeys = this.redis.keys("PUSH_IMME_CMD_*");
			commonCmdKeys = this.redis.keys("PUSH_COMMON_CMD_*");
			this.delRedisByKey(immeCmdKeys);
			this.delRedisByKey(commonCmdKeys);

			Set<String> waitCmdKeys = this.redis
					.keys("PUSH_COMMON_WAIT_CMD_*");
			if(Validator.isNotNull(waitCmdKeys)){
				this.delRedisByKey(waitCmdKeys);
			}
			
			logger.info("Remove all Redis Imme And Common CMD ");

			retStr = "ok";
		}
		catch(Exception e) {
			retStr = "400";
			log.error("exception", e);
		}
		writerRetResult(retStr, msgStr);
		return null;
	}
	
	/**
	 * 清除所有Redis即时命令
	 * @return
	 */
	public String delRedisAllImmeCmd() {
		try {
			Set<String> immeCmdKeys;

			// Same pattern as delRedisAllCmd, restricted to the immediate-command prefix.
			immeCmdKeys = this.redis.keys("PUSH_IMME_CMD_*");
			this.delRedisByKey(immeCmdKeys);

			logger.info("Remove all Redis Imme CMD ");

			retStr = "ok";
		}
		catch(Exception e) {
			retStr = "400";
			log.error("exception", e);
		}
		writerRetResult(retStr, msgStr);
		return null;
	}
	
	/**
	 * 清除所有Redis通用命令
	 * @return
	 */
	public String delRedisAllCommonCmd() {
		try {
			Set<String> commonCmdKeys = this.redis
					.keys("PUSH_COMMON_CMD_*");
			// Common queues and their wait queues are cleared together, so a device loses both its
			// pending and waiting common commands.
			this.delRedisByKey(commonCmdKeys);
			
			Set<String> waitCmdKeys = this.redis
					.keys("PUSH_COMMON_WAIT_CMD_*");
			if(Validator.isNotNull(waitCmdKeys)){
				this.delRedisByKey(waitCmdKeys);
			}
			

			logger.info("Remove all Redis common CMD ");

			retStr = "ok";
		}
		catch(Exception e) {
			retStr = "400";
			log.error("exception", e);
		}
		writerRetResult(retStr, msgStr);
		return null;
	}

	/**
	 * 根据指定key删除数据
	 * @return
	 */
	public String delRedisDataByKey() {
		try {
			String key = request.getParameter("key");
			// The trimmed key, or the raw parameter when Validator rejects it, is passed to del
			// unchanged.
			if(Validator.isNotNull(key)) {
				key = key.trim();
			}
			redis.del(key);
			
			logger.info("According to the key deletes data redis");

			retStr = "ok";
		}
		catch(Exception e) {
			retStr = "400";
			log.error("exception", e);
		}
		writerRetResult(retStr, msgStr);
		return null;
	}
	
	/**
	 * 根据指定key删除数据
	 */
	public void delRedisByKey(Set<String> keys) {
		// Issues one del call per key rather than one batched call. A null set throws from the
		// for-each loop.
		for(String key:keys){
			redis.del(key);
		}
	}

	/**
	 * 根据指定key查询数据
	 * @return
	 * @throws JSONException 
	 */
	public String getRedisByKey() throws JSONException {
		JSONObject retJson = new JSONObject();
		// value值
		StringBuffer valueBuff = new StringBuffer();

		// 查询数据
		String key = request.getParameter("key");
		if(Validator.isNotNull(key))
		{
			key = key.trim();
		}

		// Only string, list and set types are read. Any other type string leaves the buffer empty,
		// and the reply becomes "(nil)".
		String type = this.redis.getType(key);
		if("string".equals(type)) {
			valueBuff.append(this.redis.get(key) + "\r\n");
		}
		else if("list".equals(type)) {
			// The one-argument lrange is used, and its result is numbered from 0, one element per
			// line.
			List<String> values = this.redis.lrange(key);
			if(Validator.isNotNull(values)) {
				for(int i = 0; i < values.size(); i++) {
					valueBuff.append(i).append(") ").append(values.get(i)
							+ "\r\n");
				}
			}
		}
		else if("set".equals(type)) {
			Set<String> values = this.redis.smembers(key);
			if(Validator.isNotNull(values)) {
				// Set members are numbered from 1, in the iteration order of the returned set.
				int i = 1;
				for(String str : values) {
					valueBuff.append(i).append(") ").append(str + "\r\n");
					i++;
				}
			}
		}
				
		retJson.put("values", Validator.isNotNull(valueBuff.toString()) ? valueBuff
            : "(nil)");

		retStr = "ok";

		writerRetData(retStr, msgStr, retJson);
		return null;
	}
	
	/**
	 * 根据指定key查询数据长度
	 * @return
	 * @throws JSONException 
	 */
	public String getRedisLengthByKey() throws JSONException {
		JSONObject retJson = new JSONObject();

		// 查询数据
		String key = request.getParameter("key");
		if(Validator.isNotNull(key)) {
			key = key.trim();
		}

		String type = this.redis.getType(key);
		long len = 0;
		// A string counts as one entry, not its character length. Lists use LLEN, sets use SCARD,
		// and any other type reports 0.
		if("string".equals(type)) {
			len = 1;
		}
		else if("list".equals(type)) {
			len = this.redis.llenKey(key);
		}
		else if("set".equals(type)) {
			len = this.redis.scardKey(key);
		}
		retJson.put("values", len);
		retStr = "ok";

		writerRetData(retStr, msgStr, retJson);
		return null;
	}
	
	/**
	 * 查询所有Redis里面的数据
	 * @return
	 * @throws JSONException 
	 */
	public String getAllData() throws JSONException {
		JSONObject retJson = new JSONObject();
		// key值
		StringBuffer keyBuff = new StringBuffer();
		// value值
		StringBuffer valueBuff = new StringBuffer();

		// 查询数据
		Set<String> keys = this.redis.keys("*");
		int i = 1;
		for(String key : keys) {
			keyBuff.append(key + "\r\n");

			String type = this.redis.getType(key);
			// The number prefix is written before the type check, so a key of another type
			// produces just "n) " with no value or line break.
			valueBuff.append(i).append(") ");
			if("string".equals(type)) {
				valueBuff.append(this.redis.get(key) + "\r\n");
			}
			else if("list".equals(type)) {
				// List and set values are appended via the collection's own toString rather than
				// one element per line.
				valueBuff.append(this.redis.lrange(key) + "\r\n");
			}
			else if("set".equals(type)) {
				valueBuff.append(this.redis.smembers(key) + "\r\n");
			}
			i++;
		}

		retJson.put("values", valueBuff);
		retStr = "ok";

		writerRetData(retStr, msgStr, retJson);
		return null;
	}
	
	/**
	 * 查询Redis里面的所有key
	 * @return
	 * @throws JSONException 
	 */
	public String getAllKey() throws JSONException {
		JSONObject retJson = new JSONObject();
		// key值
		StringBuffer keyBuff = new StringBuffer();

		// 查询key
		Set<String> keys = this.redis.keys("*");
		int i = 1;
		for(String key : keys) {
			keyBuff.append(i).append(") ").append(key + "\r\n");
			i++;
		}

		retJson.put("values", keyBuff);
		retStr = "ok";

		writerRetData(retStr, msgStr, retJson);
		return null;
	}
	
	/**
	 * 根据指定key模糊查询key
	 * @return
	 * @throws JSONException 
	 */
	public String getAllFuzzyKey() throws JSONException {
		JSONObject retJson = new JSONObject();
		// key值
		StringBuffer valueBuff = new StringBuffer();

		// 查询数据
		String key = request.getParameter("key");
		if(Validator.isNotNull(key)) {
			key = key.trim();
		}
		// String concatenation turns a missing parameter into the pattern *null*, so that case
		// searches for keys containing the text null.
		Set<String> keys = this.redis.keys("*" + key + "*");
		if(Validator.isNotNull(keys)) {
			int i = 1;
			for(String str : keys) {
				valueBuff.append(i).append(") ").append(str + "\r\n");
				i++;
			}
		}

		// An empty result answers "(empty list or set)" with status ok.
		retJson.put("values", Validator.isNotNull(valueBuff.toString()) ? valueBuff
				: "(empty list or set)");
		retStr = "ok";

		writerRetData(retStr, msgStr, retJson);
		return null;
	}

	/**
	 * 根据sn查询即时命令
	 * @return
	 * @throws JSONException 
	 */
	public String getRedisImmeCmd() throws JSONException {
		JSONObject retJson = new JSONObject();
		String sn = request.getParameter("sn");
		// A missing or blank sn answers status 500 with an empty value.
		if(Validator.isNull(sn)) {
			retJson.put("values", "");
			retStr = "500";
		}
		else {
			sn = sn.trim();
			// The immediate queue key is the prefix plus the trimmed serial, e.g. sn ABC reads
			// PUSH_IMME_CMD_ABC.
			List<String> immeCmd = this.redis.lrange("PUSH_IMME_CMD_" + sn);

			StringBuilder valueBuff = new StringBuilder();
			if(Validator.isNotNull(immeCmd)) {
				for(int i = 0; i < immeCmd.size(); i++) {
					valueBuff.append(i).append(") ").append(immeCmd.get(i)
							+ "\r\n");
				}
			}

			retJson.put("values", Validator.isNotNull(valueBuff.toString()) ? valueBuff
					: "(nil)");
			retStr = "ok";
		}
		writerRetData(retStr, msgStr, retJson);
		return null;
	}

	/**
	 * 根据sn查询通用命令
	 * @return
	 * @throws JSONException 
	 */
	public String getRedisCommonCmd() throws JSONException {
		JSONObject retJson = new JSONObject();
		String sn = request.getParameter("sn");
		if(Validator.isNull(sn)) {
			retJson.put("values", "");
			retStr = "500";
		}
		else {
			sn = sn.trim();
			
			// The common queue and the wait queue are read separately and merged into one listing.
			List<String> commonCmd = this.redis.lrange("PUSH_COMMON_CMD_" + sn);
			
			List<String> waitCmds = this.redis.lrange("PUSH_COMMON_WAIT_CMD_" + sn);
			if(Validator.isNotNull(waitCmds)){
				// Wait commands are appended after the common ones, so numbering continues. With
				// two common entries, the first wait entry is listed as "2)".
				commonCmd.addAll(waitCmds);
			}

			StringBuilder valueBuff = new StringBuilder();
			if(Validator.isNotNull(commonCmd)) {
				for(int i = 0; i < commonCmd.size(); i++) {
					valueBuff.append(i).append(") ").append(commonCmd.get(i)
							+ "\r\n");
				}
			}

			retJson.put("values", Validator.isNotNull(valueBuff.toString()) ? valueBuff
					: "(nil)");
			retStr = "ok";
		}
		writerRetData(retStr, msgStr, retJson);
		return null;
	}
}
