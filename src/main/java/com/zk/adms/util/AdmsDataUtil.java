/*
 * Queues data uploaded in answer to a command onto the Redis list "QUERY_DATA_" plus the
 * upper-cased module name. A single-packet full upload (commType 1) holding more than 2000 rows is
 * split into chunks of at most 2000 rows. Each chunk repeats the header line and gets its own
 * count, packCnt and packIdx fields. Every other upload is pushed unchanged.
 */
package com.zk.adms.util;

import com.zk.common.util.Redis;

import org.codehaus.jettison.json.JSONObject;

public class AdmsDataUtil {
	/**
	 * 当上传命令是拉取数据时，要对上传下来的数据要拆分;
	 * 拆分规则：一组2000条
	 * @param module
	 * @param dataJson
	 */
	public static boolean cutPullData(String module,JSONObject dataJson){
		// This becomes true only on the splitting path. Unsplit uploads return the rpush result
		// instead.
		boolean alreadyCut = false;
		try{
			if (dataJson.getInt("commType")==1) {
				//将命令拆分成多组.
				int count = dataJson.getInt("count");
				int packCnt = dataJson.getInt("packCnt");
				int packIdx = dataJson.getInt("packIdx");
				//每块最多2000条数据
	            int cutPackSize = 2000;
				//如果上传数据超过2000条并且是第1块的话,则将数据分拆成多块
	            if (count>cutPackSize && packCnt==1 && packIdx==1) {
	            	alreadyCut = true;
	            	String data = dataJson.getString("data");
	            	String[] dataArray = data.split("\r\n");
	            	int dataLength = dataArray.length-1;
	            	String dataHead = dataArray[0];
	            	StringBuffer sb = new StringBuffer(dataHead);
	            	// One JSON object is reused for every chunk. Each put overwrites the previous
	            	// value, and the object is serialized before the next reuse.
	            	JSONObject tempDataJson = new JSONObject();
	            	// Rounds the chunk count up: 4500 rows give 4500 / 2000 = 2 with remainder
	            	// 500, so packCnt is 3.
	            	packCnt = dataLength % cutPackSize == 0 ? dataLength / cutPackSize : dataLength / cutPackSize + 1;
	            	packIdx = 1;
	            	int currentPackCount = 0;
	            	for (int i=1; i < dataArray.length; i++) {
	            		sb.append("\r\n" + dataArray[i]);
	            		currentPackCount++;
	            		// Counting rows from 1, chunks close after rows 2000 and 4000, and the
	            		// buffer restarts with the header.
	            		if(i % cutPackSize == 0) {
	            			tempDataJson.put("type", dataJson.getString("type"));
		            		tempDataJson.put("table", dataJson.getString("table"));
		            		tempDataJson.put("cmdId", dataJson.getString("cmdId"));
		            		tempDataJson.put("count", currentPackCount); 
		            		tempDataJson.put("packCnt", packCnt);
		            		tempDataJson.put("packIdx", packIdx++); //拆分后的第几块数据
		            		tempDataJson.put("sn", dataJson.getString("sn"));
		            		tempDataJson.put("commType", dataJson.getInt("commType"));
		                    tempDataJson.put("data", sb.toString());
		                    
		                    Redis.getInstance().rpush("QUERY_DATA_" + module.toUpperCase(), tempDataJson.toString());
		                    currentPackCount = 0;
		                    sb = new StringBuffer(dataHead);
	            		}
					}
	            	//保存最后一组数据
	            	if (currentPackCount > 0) {
	            		tempDataJson.put("type", dataJson.getString("type"));
	            		tempDataJson.put("table", dataJson.getString("table"));
	            		tempDataJson.put("cmdId", dataJson.getString("cmdId"));
	            		tempDataJson.put("count", currentPackCount); 
	            		tempDataJson.put("packCnt", packCnt);
	            		tempDataJson.put("packIdx", packIdx++); //拆分后的第几块数据
	            		tempDataJson.put("sn", dataJson.getString("sn"));
	            		tempDataJson.put("commType", dataJson.getInt("commType"));
	                    tempDataJson.put("data", sb.toString());
	                    
	                    Redis.getInstance().rpush("QUERY_DATA_" + module.toUpperCase(), tempDataJson.toString());
	            	}
	            	// Returns true once the chunks are queued. The rpush results on this path do
	            	// not change the return value.
	            	return alreadyCut;
	            }
	            //不需要拆分，直接入队
	            return Redis.getInstance().rpush("QUERY_DATA_"+module.toUpperCase(), dataJson.toString());
			}else {
				//不是上传全部数据的命令，直接入队
				return Redis.getInstance().rpush("QUERY_DATA_"+module.toUpperCase(), dataJson.toString());
			}
		}catch (Exception ex) {
			// Any exception, such as a missing field or a Redis error, returns false. Chunks
			// already pushed stay in the list.
			return false;
		}
	}

}
