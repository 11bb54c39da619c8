// Stand-in for the uni-app host SDK's component description (not served): the host hands it to a component.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
