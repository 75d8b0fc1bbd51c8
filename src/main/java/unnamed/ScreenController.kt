package unnamed

/** A page of the home screen, as created by [HomePage.createFragment]. */
interface ScreenController
