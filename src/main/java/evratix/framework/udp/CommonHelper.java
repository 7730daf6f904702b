/*
 * Linear searches over two list types, each returning the first element whose equals accepts the
 * UUID, paired with its index, or null when none match, as with an empty list.
 */
package evratix.framework.udp;

import java.util.List;
import java.util.UUID;

import evratix.framework.commonModel.KeyValueEntity;

public class CommonHelper {
	public static final KeyValueEntity<Integer,UdpServicePecketMerge> getEqualsObjectByPM(List<UdpServicePecketMerge> list,UUID id){
		int forIdx = 0;
		for(UdpServicePecketMerge i : list){
			if(i.equals(id)){
				return new KeyValueEntity<Integer,UdpServicePecketMerge>(forIdx,i);
			}
			// Advances per skipped element, so a match in third place yields key 2.
			forIdx++;
		}	
		return null;
	}
	
	public static final KeyValueEntity<Integer,UdpServiceSendMonitoring> getEqualsObjectBySM(List<UdpServiceSendMonitoring> list,UUID id){
		int forIdx = 0;
		for(UdpServiceSendMonitoring i : list){
			if(i.equals(id)){
				return new KeyValueEntity<Integer,UdpServiceSendMonitoring>(forIdx,i);
			}
			forIdx++;
		}	
		return null;		
	}
}
