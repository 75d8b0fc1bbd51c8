package unnamed

/**
 * The component's cache holder; the purchases' cached state is the entitlements' own.
 */
class CacheHelper
