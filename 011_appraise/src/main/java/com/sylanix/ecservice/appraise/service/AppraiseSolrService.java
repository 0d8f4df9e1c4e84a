/*
 * Turns goods and store appraisal scores into Solr documents for incremental indexing.
 * getUpdateData reads the time of the last run from the shared cache, or takes getMinTime when
 * none is stored. It passes that time to getCargoScore and getStoreScore, which fill one shared
 * list, then stores the new run time in the cache. Goods and store documents share that list but
 * are told apart by their biztype, GOODS or STORE.
 */
package com.sylanix.ecservice.appraise.service;

import com.sylanix.ecservice.common.service.ECBaseSolrService;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPBaseService;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.sylanix.rdp.solr.entity.SolrBaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 索引服务
 */
@SuppressWarnings("unused")
@Service("AppraiseSolrService")
public class AppraiseSolrService extends ECBaseSolrService implements RDPBaseService{
	/**
	 * Supplies the score rows, filtered by update time, that both score methods turn into
	 * documents.
	 */
	@Autowired
	private AppraiseDataService appraiseDataService;//评论数据库查询
	
	
	
	public void initIndex(){
		// biztype is set before updateIndex runs, so the inherited update logic sees the APPRAISE
		// type.
		biztype="APPRAISE";
		updateIndex();
	}
	
	
	
	
	//保存缓存
	private static void saveCache(String cacheID,Object object){
		try{
			CacheClient cacheClient=(CacheClient) RDPContext.getContext().getBean("ECCacheClient");
			// Any exception from the lookup or save is discarded, so a cache failure does not stop
			// indexing.
			cacheClient.save(cacheID, object);
		}catch(Exception e){
			
		}
	}
	
	
	
	//获取缓存
	private static Object getCache(String cacheID){
		Object object=null;
		try{
			CacheClient cacheClient= (CacheClient) RDPContext.getContext().getBean("ECCacheClient");
			// Returns null on failure; getUpdateData treats null like an empty timestamp and falls
			// back to getMinTime.
			object=cacheClient.get(cacheID);
		}catch(Exception e){
			e.printStackTrace();
		}
		return object;
	}
	
	
	//获取增量索引数据
	protected List<SolrBaseBean> getUpdateData(String updateTime) {
		String updateTime_s=(String) getCache("APPRAISE_INDEX_UPDATE_TIME");
		
		// An empty or missing cached time means no earlier run is recorded, so every row since
		// getMinTime is selected.
		if(StringUtil.isEmpty(updateTime_s)){
			updateTime_s=getMinTime();
		}
		// The time is taken before the queries run, so rows changed during this run fall after the
		// stored time and are picked up again next run.
		String nowTime=StringUtil.getNowTime();
		//在做增量更新索引时,需要把当前时间保存在缓存中,下次更新时直接取出之前索引时的时间,与数据表中数据更新时间进行比较
		
		List<SolrBaseBean> lisSolrBaseBean=new ArrayList<SolrBaseBean>();
		
		//获取商品评论得分
		getCargoScore(updateTime_s,lisSolrBaseBean);
		//获取店铺评论得分
		getStoreScore(updateTime_s,lisSolrBaseBean);
		
		// Saved only after both score methods succeed; an exception from either leaves the old
		// timestamp in place, so the same rows are re-read next time.
		saveCache("APPRAISE_INDEX_UPDATE_TIME", nowTime);
		return lisSolrBaseBean;
	}
	
	//获取商品评论得分
	private void getCargoScore(String updateTime,List<SolrBaseBean> lisSolrBaseBean){
		try{
			List<Map<String,String>> lisCargoScore=appraiseDataService.getCargoScoreList(updateTime);
			for(Map<String,String> mapScore:lisCargoScore){
				String cargoId=mapScore.get("CARGO_ID");
				// Blank or unparsable values become 0 through the toInt default.
				int quantity=StringUtil.toInt(mapScore.get("QUANTITY"), 0);
				int nScore=StringUtil.toInt(mapScore.get("APPRAISE_SCORE"), 0);
				int nScore1=StringUtil.toInt(mapScore.get("APPRAISE_SCORE1"), 0);
				int nScore2=StringUtil.toInt(mapScore.get("APPRAISE_SCORE2"), 0);
				int nScore3=StringUtil.toInt(mapScore.get("APPRAISE_SCORE3"), 0);
				int nScore4=StringUtil.toInt(mapScore.get("APPRAISE_SCORE4"), 0);
				int nScore5=StringUtil.toInt(mapScore.get("APPRAISE_SCORE5"), 0);
				int appraiseNum=StringUtil.toInt(mapScore.get("APPRAISE_NUM"), 0);
				// Base score is 100 per appraisal, e.g. 7 appraisals give 700.
				int nBaseScore =appraiseNum*100;
				SolrBaseBean cargoBean=new SolrBaseBean();
				cargoBean.setId(cargoId);
				cargoBean.setBiztype("GOODS");
				cargoBean.setField("GOODS_SCORE_i", nScore);
				cargoBean.setField("GOODS_SCORE1_i", nScore1);
				cargoBean.setField("GOODS_SCORE2_i", nScore2);
				cargoBean.setField("GOODS_SCORE3_i", nScore3);
				cargoBean.setField("GOODS_SCORE4_i", nScore4);
				cargoBean.setField("GOODS_SCORE5_i", nScore5);
				cargoBean.setField("BASE_GOODS_SCORE_i", nBaseScore);
				cargoBean.setField("APPRAISE_NUM_i", appraiseNum);
				lisSolrBaseBean.add(cargoBean);
			}
		}catch(Exception e){
			// Wraps the failure as unchecked so it escapes getUpdateData before the new timestamp
			// is cached.
			throw new RuntimeException(e);
		}
	}
	
	//获取店铺评论得分
	private void getStoreScore(String updateTime,List<SolrBaseBean> lisSolrBaseBean){
		try{
			List<Map<String,String>> lisStoreScore=appraiseDataService.getStoreScoreList(updateTime);
			for(Map<String,String> mapScore:lisStoreScore){
				String storeId=mapScore.get("STORE_ID");
				//销量
				int nQuantity=StringUtil.toInt(mapScore.get("QUANTITY"), 0);
				
				int nScore=StringUtil.toInt(mapScore.get("APPRAISE_SCORE"), 0);
				int nScore1=StringUtil.toInt(mapScore.get("APPRAISE_SCORE1"), 0);
				int nScore2=StringUtil.toInt(mapScore.get("APPRAISE_SCORE2"), 0);
				int nScore3=StringUtil.toInt(mapScore.get("APPRAISE_SCORE3"), 0);
				int nScore4=StringUtil.toInt(mapScore.get("APPRAISE_SCORE4"), 0);
				int nScore5=StringUtil.toInt(mapScore.get("APPRAISE_SCORE5"), 0);
				int appraiseNum=StringUtil.toInt(mapScore.get("APPRAISE_NUM"), 0);
				int nBaseScore =appraiseNum*100;
				SolrBaseBean storeBean=new SolrBaseBean();
				// Store documents reuse the BASE_GOODS_SCORE_i and APPRAISE_NUM_i field names and
				// also carry the sales quantity.
				storeBean.setBiztype("STORE");
				storeBean.setId(storeId);
				storeBean.setField("STORE_SCORE_i", nScore);
				storeBean.setField("STORE_SCORE1_i", nScore1);
				storeBean.setField("STORE_SCORE2_i", nScore2);
				storeBean.setField("STORE_SCORE3_i", nScore3);
				storeBean.setField("STORE_SCORE4_i", nScore4);
				storeBean.setField("STORE_SCORE5_i", nScore5);
				storeBean.setField("SALE_QUANTITY_i", nQuantity);
				storeBean.setField("BASE_GOODS_SCORE_i", nBaseScore);
				storeBean.setField("APPRAISE_NUM_i", appraiseNum);
				lisSolrBaseBean.add(storeBean);
			}
		}catch(Exception e){
			// Same rule as for goods: the failure stops the run before the timestamp is saved.
			throw new RuntimeException(e);
		}
	}
	
	//需要实现
	protected List<SolrBaseBean> getUpdateDataByID(String id) {
		return new ArrayList<SolrBaseBean>();
	}
	
}
