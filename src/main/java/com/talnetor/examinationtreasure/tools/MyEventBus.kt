/*
 * Dispatches integer-marked events through one shared, lazily created bus. A caller builds a
 * Configuration with obtain, may add more mark-to-callback pairs with addBus, and registers it
 * under a key. postEvent checks every registered Configuration, calls each callback whose mark
 * matches and collects what the callbacks return.
 */
package com.talnetor.examinationtreasure.tools

class MyEventBus private constructor() {

    private val mHandler = hashMapOf<Int, Configuration>()

    //一型多观类
    class Configuration(i: Int, obs: (Any) -> Any) {
        var obs = arrayListOf<(Any) -> Any>(obs)
        val mRegisters = hashMapOf<Int, (Any) -> Any>(Pair(i, obs))

        fun addBus(i: Int, obs: (Any) -> Any) {
            // Adding a second callback for the same mark in one Configuration replaces the first
            // one.
            mRegisters[i] = obs
        }
    }

    /**
     * 发送消息
     */
    fun postEvent(mark: Int, obj: Any = ""): Array<Any?> {
        val arr = arrayListOf<Any?>()
        mHandler.entries.forEach { state ->
            state.value.mRegisters.forEach {
                val key = it.key
                if (mark == key) {
                    // HashMap does not define an iteration order, so neither does the order of the
                    // results; a post with no matching mark returns an empty array.
                    arr.add(it.value(obj))
                }
            }
        }
        return arr.toTypedArray()
    }

    /**
     * 注册观察者
     * @param msg 要注册的观察者，由key注册
     * NOTICE：不建议使用同一个 key 注册不同的监听器
     */
    fun registerObserver(msg: Configuration, key: Int) {
        mHandler[key] = msg
    }

    /**
     * 取消观察
     * @param key 对应的key
     */
    fun unregisterObserver(key: Int) {
        mHandler.remove(key)
    }

    /** 模式选择 一对一 | 一对多 《暂时没有》*/
    fun obtain(i: Int, obs: (Any) -> Any): Configuration {
        return Configuration(i, obs)
    }

    companion object {
        val INSTANCE: MyEventBus by lazy { MyEventBus() }
    }
}
