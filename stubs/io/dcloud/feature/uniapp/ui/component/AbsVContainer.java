// Stand-in for the uni-app host SDK's parent container component (not served): the host hands it to a component.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
