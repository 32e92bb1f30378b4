package com.torrerio.distributeanalystservices;

import java.util.ArrayList;

/**
 * 分布式分析任务的监听器，由调用者实现
 */
public interface DistributeAnalystListener {

    /**
     * 任务失败时回调
     * @param errorInfo 错误信息
     */
    void onExecuteFailed(String errorInfo);

    /**
     * 任务完成时回调
     * @param succeed 是否成功
     * @param mapPaths 结果地图路径
     */
    void onPostExecute(boolean succeed, ArrayList<String> mapPaths);
}
