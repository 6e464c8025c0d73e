/*
 * Outcomes of a container write; isClear marks the two that restart the stored timeline.
 */
package jalvaza.common.container;

public enum ContainerResult {
	Empty,
	WriteNewData,
	WriteEmptyDelta,
	WriteLongGap,
	WriteNotLinear,
	WriteTimeSkip,
	ResetError
	;
	
	public boolean isClear() {return this == WriteNewData || this == WriteLongGap;}
}
