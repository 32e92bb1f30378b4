/*
 * Creates, on first request, a tabular dataset named LadderLinkTable in a datasource and fills it
 * with one record for each ordered pair of distinct ids in every chain of links. buildLinkTable
 * reads FT_ID, FL_ID and TO_CON from each dataset whose name starts with "T" and ends with
 * "CON_INFO", and keys three maps by FT_ID. It hands the FT_ID-to-TO_CON map to getLinkMap to get
 * chain heads. It then walks each chain and writes all pair records in one batch.
 */
package com.torrerio.navi;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasets;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.Recordset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdjoinMachine {
	public AdjoinMachine() {
	}

	/*
	 * 获取LadderLinkTable的层，如果不存在，则建立
	 */
	public Dataset getLinkDataset(Datasource ds) {
		Dataset retDataset = null;
		Datasets dss = ds.getDatasets();
		retDataset = dss.get("LadderLinkTable");
		// An existing LadderLinkTable is returned as it is; content is written only when the
		// dataset is created here.
		if (retDataset == null) {
			// 建立
			DatasetVectorInfo vecInfo = new DatasetVectorInfo("LadderLinkTable", DatasetType.TABULAR);
			DatasetVector linkTab = dss.create(vecInfo);
			FieldInfos fis = linkTab.getFieldInfos();
			FieldInfo fi;
			fi = new FieldInfo("FT_ID", FieldType.TEXT);
			FieldInfo fi_FL_ID = new FieldInfo("FL_ID", FieldType.TEXT);
			FieldInfo fi_TO_CON = new FieldInfo("TO_CON", FieldType.TEXT);
			FieldInfo fi_TO_FLID = new FieldInfo("TO_FLID", FieldType.TEXT);
			FieldInfo fi_FL_DS = new FieldInfo("FL_DATASET", FieldType.TEXT);
			FieldInfo fi_TO_DS = new FieldInfo("TO_FL_DATASET", FieldType.TEXT);
			// The fields are added before buildLinkTable runs because it writes each of them by
			// name.
			fis.add(fi);
			fis.add(fi_FL_ID);
			fis.add(fi_TO_CON);
			fis.add(fi_TO_FLID);
			fis.add(fi_FL_DS);
			fis.add(fi_TO_DS);
			retDataset = linkTab;
			// 构造LadderLinkTable的内容，从上下游关系表中提取
			buildLinkTable(ds, linkTab);
		}
		return retDataset;
	}

	/*
	 * 建立 LadderLinkTable的内容，从上下游关系表中提取
	 */
	private void buildLinkTable(Datasource ds, DatasetVector linkTab) {
		Dataset dt;
		String tabName;
		DatasetVector vectDt;
		HashMap<String, String> linkMap = new HashMap<String, String>();
		HashMap<String, String> flIdMap = new HashMap<String, String>();
		HashMap<String, String> datasetMap = new HashMap<String, String>();
		// 寻找属性表
		Datasets dss = ds.getDatasets();
		int dsCnt = dss.getCount();
		for (int i = 0; i < dsCnt; i++) {
			dt = dss.get(i);
			tabName = dt.getName();
			if (tabName.startsWith("T") && tabName.endsWith("CON_INFO")) {
				vectDt = (DatasetVector) dt;
				Recordset recordset = vectDt.getRecordset(false, CursorType.STATIC);
				// A dataset that yields no recordset is skipped.
				if (recordset == null) {
					continue;
				}
				while (!recordset.isEOF()) {
					String flId = recordset.getString("FL_ID");
					// Null field values become empty strings, so trim and the maps never see null.
					if (flId == null) {
						flId = "";
					}
					flId = flId.trim();
					String fromId = recordset.getString("FT_ID");
					if (fromId == null) {
						fromId = "";
					}
					fromId = fromId.trim();
					String toId = recordset.getString("TO_CON");
					if (toId == null) {
						toId = "";
					}
					toId = toId.trim();
					// TO_CON loses its first three characters when it is longer than three, e.g.
					// "ABC123" becomes "123"; shorter values are kept whole.
					if (toId.length() > 3) {
						toId = toId.substring(3);
					}
					// 相互关系表
					linkMap.put(fromId, toId);
					// 记录下flId和数据集名称
					flIdMap.put(fromId, flId);
					// A repeated FT_ID overwrites its earlier entries in all three maps, so only
					// its last record counts.
					datasetMap.put(fromId, tabName);
					recordset.moveNext();
				}
				// 关闭记录集
				recordset.close();
				recordset.dispose();
			}
		}
		// 提取link链，返回各链的头节点
		List<LinkNode> linkList = getLinkMap(linkMap);
		// 下面为新建设节点
		Recordset recordset = linkTab.getRecordset(false, CursorType.DYNAMIC);
		if (recordset == null) {
			return;
		}
		// 开始批量编辑
		Recordset.BatchEditor batch = recordset.getBatch();
		batch.begin();
		List<String> linkFtList = new ArrayList<String>();
		int cc = 0;
		for (int i = 0; i < linkList.size(); i++) {
			// The visited list is cleared for each chain, so an id may appear in more than one
			// chain.
			linkFtList.clear();
			LinkNode node = linkList.get(i);
			// A chain that runs into a loop ends where a node comes round again.
			while (node != null && !linkFtList.contains(node.linkKey)) {
				linkFtList.add(node.linkKey);
				node = node.next;
			}
			// 为链中每两个不同节点建立关系记录
			for (int j = 0; j < linkFtList.size(); j++) {
				for (int j1 = 0; j1 < linkFtList.size(); j1++) {
					String rootId = linkFtList.get(j);
					String nearId = linkFtList.get(j1);
					// 一样的不写入
					if (rootId.equals(nearId)) {
						continue;
					}
					String ft_flId = flIdMap.get(rootId);
					String to_flId = flIdMap.get(nearId);
					String ft_dt_name = datasetMap.get(rootId);
					String to_dt_name = datasetMap.get(nearId);
					// cc counts the records written and is printed after all chains are done.
					cc++;
					// 写入字段值
					recordset.addNew(null);
					recordset.setString("FT_ID", rootId);
					recordset.setString("FL_ID", ft_flId);
					recordset.setString("TO_CON", nearId);
					recordset.setString("TO_FLID", to_flId);
					recordset.setString("FL_DATASET", ft_dt_name);
					recordset.setString("TO_FL_DATASET", to_dt_name);
				}
			}
		}
		System.out.println("cc" + cc);
		// 提交
		batch.update();
		// 关闭记录集
		recordset.close();
		recordset.dispose();
	}

	/*
	 * 将link图串成链并返回各链的头节点，linkMap 中 key 指向 value
	 */
	@SuppressWarnings("rawtypes")
	public List<LinkNode> getLinkMap(HashMap<String, String> linkMap) {
		// One node is made per key only, so a target that is never a key ends the chain: {A→B,
		// B→C} gives nodes A and B, with A linked to B and head A. Heads are the nodes nothing
		// points to, so a loop with no node leading into it has no head and writes no records.
		List<LinkNode> retList = new ArrayList<LinkNode>();
		// 去除重复节点后的 link关系表，
		Map<String, LinkNode> nodeMap = new HashMap<String, LinkNode>();
		// 拷贝link关系表，存储在node对象中
		Set set = linkMap.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			LinkNode node = new LinkNode();
			node.linkKey = (String) entry.getKey();
			nodeMap.put(node.linkKey, node);
		}
		// 将它们串成一个双向链
		it = nodeMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			LinkNode node = (LinkNode) entry.getValue();
			// If several keys point to the same node, its previous field keeps the last one linked
			// in map iteration order; their next links are all set.
			LinkNode to_node = nodeMap.get(linkMap.get(node.linkKey));
			if (to_node != null) {
				node.next = to_node; // node --指向--> to_node
				to_node.previous = node; // node <--指向-- to_node
			}
		}
		// 提取出头节点
		it = nodeMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			LinkNode node = (LinkNode) entry.getValue();
			if (node.previous == null) {
				retList.add(node);
			}
		}
		return retList;
	}

	// 邻接图节点
	class LinkNode {
		String linkKey; // 本身节点
		LinkNode next = null; // 指向到下一个节点，即当前节点指向下一个节点。
		LinkNode previous = null; // 指向到上一个节点
	}
}
