package dock;

/**
 * DOCK 模块：主题包 "dock" 标签选中的那一套 DOCK。桌面在标签变化时换一个新实例并重建收藏栏；
 * 调用方只用到它的身份。
 */
public final class DockModule {
}
