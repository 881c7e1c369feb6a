package com.adsmogo.controller;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * 轮询类<br>
 * 负责优化点击率<br>
 * 负责轮询<br>
 * 判断轮询过程中是否重复轮<br>
 */
public class RationManager {
	AdsMogoConfigCenter configCenter;
	AdsMogoConfigData configData;
	ArrayList<Ration> rationList = null;
	// 定义第一广告类型
	int adfType = -1;
	// 定义轮询开始Priority
	int curPriority = -1;
	// 定义上次广告
	Ration activeRation = null;
	// 类型数量
	int typeSize = 0;
	// 上次定义投放的广告类型索引
	int lastWeightType = -1;
	// 点击优化的广告类型
	int clickOptimizeType;
	// 是否开启点击优化
	boolean isClickOptimize = false;
	ArrayList<Ration> tempRationList = null;

	public RationManager(AdsMogoConfigCenter configCenter) {
		this.configCenter = configCenter;
		this.initConfigData(configCenter);
	}

	/**
	 * A null config, or one without its extra data, leaves every earlier field as it was. Any other
	 * config sets clickOptimizeType back to -1.
	 */
	private void initConfigData(AdsMogoConfigCenter configCenter) {
		configData = configCenter.adsMogoConfigDataList
				.getFreshConfigData(true);
		if (configData != null && configData.getExtra() != null) {
			rationList = configData.getRationList();
			adfType = configData.getExtra().adFirst;
			typeSize = this.getTypeGroupCount(rationList);
			isClickOptimize = (configData.getExtra().improveClick == 1) ? true
					: false;
			clickOptimizeType = -1;
		}
	}

	/**
	 * 计算广告类型数量
	 * 
	 * @param rationList
	 * @return 广告类型数量
	 */
	private int getTypeGroupCount(ArrayList<Ration> rationList) {
		HashMap<String, String> typeGroup = new HashMap<String, String>();
		for (Ration a : rationList) {
			typeGroup.put(a.type + "", a.type + "");
		}
		return typeGroup.size();
	}

	/**
	 * 判断config是否有可用广告
	 */
	public boolean isHaveValidRations() {
		return (rationList != null && rationList.size() > 0);
	}

	/**
	 * 获取下一个广告
	 * 
	 * @param isSuccess
	 *            广告是否加载成功过
	 * @return 下一个广告
	 */
	public Ration getNextRation(boolean isSuccess) {
		// 加载成功，重新获取config文件
		if (isSuccess) {
			this.initConfigData(configCenter);
			if (configData != null && configData.getExtra() != null) {
				rationList = configData.getRationList();
				adfType = configData.getExtra().adFirst;
				typeSize = this.getTypeGroupCount(rationList);
				isClickOptimize = (configData.getExtra().improveClick == 1) ? true
						: false;
			}
			// A successful load restarts the round. The priority cursor and the last weighted type
			// are cleared.
			lastWeightType = -1;
			curPriority = -1;
		}
		// This must follow initConfigData, which just reset clickOptimizeType to -1. The type of
		// the ad that just loaded then moves to the end of this round.
		if (isClickOptimize && isSuccess) {
			if (activeRation != null)
				clickOptimizeType = activeRation.type;
		}
		int sumWeight = 0;
		Ration firstRation = null;
		ArrayList<Ration> clickOptimizeList = null;

		if (tempRationList != null && tempRationList.size() > 0)
			tempRationList.clear();
		tempRationList = null;
		tempRationList = new ArrayList<Ration>();
		// The adFirst ration is held apart and never weighted. After a failure, the last weighted
		// type is skipped. The click-optimised type is moved to the tail unless there is only one
		// ration or one type.
		for (Ration ration : rationList) {
			int type = ration.type;
			if (type == adfType) {
				firstRation = ration;
			} else if (!isSuccess && lastWeightType == type) {
				// 轮询中如果出现与上次广告类型相同的广告，则跳过此次循环
				continue;
			} else if (clickOptimizeType == ration.type && rationList.size() != 1 && typeSize != 1) {
				// 点击优化，把匹配上的广告类型放在ArrayList的最后
				if (clickOptimizeList == null)
					clickOptimizeList = new ArrayList<Ration>();
				clickOptimizeList.add(ration);
				continue;
			} else {
				tempRationList.add(ration);
				sumWeight += ration.weight;
			}
		}
		// The moved rations get their priority field overwritten to continue after the last kept
		// ration. If the last kept priority is 5, they become 6, 7 and so on. If none were kept,
		// they start at 1.
		if (clickOptimizeList != null && clickOptimizeList.size() > 0) {
			int movedPriority = 0;
			int tempSize = tempRationList.size();
			if (tempSize > 0)
				movedPriority = tempRationList.get(tempSize - 1).priority;
			for (Ration movedRation : clickOptimizeList) {
				movedPriority += 1;
				movedRation.priority = movedPriority;
				tempRationList.add(movedRation);
			}
			clickOptimizeList.clear();
		}

		if (tempRationList.size() < 1 && firstRation == null) {
			return null;
		}
		if (firstRation != null) {
			// 有第一选择广告
			if (isSuccess) {
				// 广告加载成功，首轮为第一选择广告
				activeRation = firstRation;
			} else {
				// sumWeight is above 0 only when some ration other than the first choice carries
				// weight.
				if (sumWeight > 0 && activeRation.type == firstRation.type) {
					// 如果是因为重复按权重轮，流量配比轮，如果仍只有一种广告，则按照权重再次轮询
					activeRation = getNextRationByWeight(tempRationList, sumWeight);
					lastWeightType = activeRation.type;
				} else {
					// 轮询不是因为重复，而是因为广告没有加载成功，则按照Priority再次轮询
					activeRation = getNextRationByPriority(tempRationList, curPriority);
					if (activeRation != null)
						curPriority = activeRation.priority;
				}
			}
		} else {
			if (isSuccess && sumWeight > 0) {
				// config中没有第一选择广告，广告加载成功，按照权重轮询
				activeRation = getNextRationByWeight(tempRationList, sumWeight);
				lastWeightType = activeRation.type;
			} else {
				// 广告没有加载成功或没有可用权重，则按照Priority再次轮询
				activeRation = getNextRationByPriority(tempRationList, curPriority);
				if (activeRation != null)
					curPriority = activeRation.priority;
			}
		}
		return activeRation;
	}

	/**
	 * 按权重轮询广告
	 * 
	 * @param rationList
	 *            ration清单
	 * @param sumWeight
	 *            ration清单总权重
	 * @return 下一个广告
	 */
	private Ration getNextRationByWeight(ArrayList<Ration> rationList, int sumWeight) {
		// 按总权重生成随机数
		int dart = nextDart(sumWeight);
		L.i(AdsMogoUtil.ADMOGO, "rotate by Weight");
		L.i(AdsMogoUtil.ADMOGO, "dart is <" + dart + "> of <" + sumWeight + ">");
		// dart lies in 1..sumWeight and is matched against running totals. With weights 30 and 70,
		// darts 1 to 30 pick the first and 31 to 100 the second.
		int curWeight = 0;
		// 通过随机数命中相应权重的广告
		for (Ration ration : rationList) {
			curWeight += ration.weight;
			if (curWeight >= dart) {
				return ration;
			}
		}
		return null;
	}

	/**
	 * 按优先级轮询广告
	 * 
	 * @param rationList
	 *            ration列表
	 * @param curPriority
	 *            当前正在轮询的广告Priority
	 * @return 下一个广告
	 */
	private Ration getNextRationByPriority(ArrayList<Ration> rationList, int curPriority) {
		L.i(AdsMogoUtil.ADMOGO, "rotate by Priority");
		L.i(AdsMogoUtil.ADMOGO, "curPriority is:" + curPriority);
		// This returns the first ration, in list order, whose priority exceeds the cursor. It
		// returns null once none is left, which ends the round.
		for (Ration ration : rationList) {
			if (ration.priority > curPriority) {
				return ration;
			}
		}
		return null;
	}

	/**
	 * 生成 1 到 max 之间的随机数
	 */
	private int nextDart(int max) {
		Random ran = new Random();
		// max must be above 0, or the remainder throws. The callers only pass sumWeight when it is
		// above 0.
		return (Math.abs(ran.nextInt()) % max) + 1;
	}
}
