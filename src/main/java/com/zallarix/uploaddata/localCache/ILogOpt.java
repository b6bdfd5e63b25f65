package com.zallarix.uploaddata.localCache;

/**
 * 本地保存上传数据操作接口
 */
public interface ILogOpt {

    /**
     * 保存数据到本地
     * @param key 数据键
     * @param value 数据
     */
    void save(String key,Object value);

    /**
     * 根据key获取存储的数据
     */
    Object getByKey(String key);

}
