/*
 * Resolves service implementations by class name through TypesContainer, which keeps one shared
 * instance per name. Any state an implementation holds is therefore shared between callers.
 */
package kd.mmc.pfcs.calcnode.service;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;
import kd.mmc.pfcs.calcnode.support.MpsPlanDispatchService;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;

/**
 * 提供试算服务的工厂方法
 */
public class MpsPlanServiceFactory {

    /**
     * 获取调度试算接口
     * @return 试算接口
     */
    public static MpsPlanDispatchService getDispatchService() {
        // The name resolves to MpsPlanJobDispatchServiceImpl, which submits requests to the job
        // scheduler.
        return (MpsPlanDispatchService) TypesContainer.getOrRegisterSingletonInstance("kd.mmc.pfcs.calcnode.support.MpsPlanJobDispatchServiceImpl");
    }

    /**
     * 返回获取数据的自定义实现
     * @param canonicalName 类名称
     * @return 自定义服务
     */
    public static MpsPlanFetchDataCustomeService getFetchDataCustomeService(String canonicalName) {
        Object customeService = TypesContainer.getOrRegisterSingletonInstance(canonicalName);
        if (customeService instanceof MpsPlanFetchDataCustomeService) {
            return (MpsPlanFetchDataCustomeService)customeService;
        }
        // A class that resolves but does not implement the fetch interface fails here with its
        // name in the error, instead of failing at a cast later.
        throw new KDBizException(MpsPlanErrors.errorImplementation(), canonicalName);
    }

}
