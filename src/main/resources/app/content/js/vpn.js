function vpnRate(bytesPerSecond) {
	var units = ['B/s', 'kB/s', 'MB/s', 'GB/s'];
	var value = Number(bytesPerSecond) || 0;
	var i = 0;
	while (value >= 1000 && i < units.length - 1) {
		value /= 1000;
		i++;
	}
	return value.toFixed(i === 0 ? 0 : 1) + ' ' + units[i];
}

document.addEventListener('DOMContentLoaded', function() {
	var pubkey = document.body.dataset.pubkey;
	if (pubkey) {
		setInterval(function() {
			fetch('/vpn-graph/peer-throughput?pubkey=' + encodeURIComponent(pubkey))
				.then(function(response) { return response.json(); })
				.then(function(data) {
					var tx = document.getElementById('peerTx');
					var rx = document.getElementById('peerRx');
					if (tx)
						tx.textContent = vpnRate(data.txBps);
					if (rx)
						rx.textContent = vpnRate(data.rxBps);
				})
				.catch(function() {});
		}, 1000);
	}

	var button = document.getElementById('deleteDevice');
	if (button) {
		button.addEventListener('click', function() {
			if (!confirm('Delete this device?'))
				return;
			fetch('/app/api/objects/networkDevices/' + button.dataset.uuid, {
				method: 'DELETE',
				headers: { 'X-CSRF-Token': button.dataset.csrftoken }
			}).then(function(response) {
				if (response.ok)
					window.location = '/app/ui/dashboard';
				else
					alert('Could not delete the device (' + response.status + ').');
			}).catch(function(error) {
				alert('Could not delete the device: ' + error);
			});
		});
	}
});
