function throughputBytes(bytes, suffix) {
	var units = ['B', 'kB', 'MB', 'GB', 'TB'];
	var value = Number(bytes) || 0;
	var i = 0;
	while (value >= 1000 && i < units.length - 1) {
		value /= 1000;
		i++;
	}
	return value.toFixed(i === 0 ? 0 : 1) + ' ' + units[i] + (suffix || '');
}

document.addEventListener('DOMContentLoaded', function() {
	var gauges = document.querySelectorAll('.throughput-gauge');
	if (gauges.length === 0)
		return;

	gauges.forEach(function(gauge) {
		var meter = document.createElement('meter');
		meter.className = 'w-100';
		meter.min = 0;
		meter.max = (Number(gauge.dataset.speed) || 1) * 1000 * 1000;
		meter.value = 0;
		var text = document.createElement('div');
		text.className = 'throughput-rate text-center';
		gauge.appendChild(meter);
		gauge.appendChild(text);
	});

	setInterval(function() {
		fetch('/vpn-graph/throughput-summary')
			.then(function(response) { return response.json(); })
			.then(function(summaries) {
				gauges.forEach(function(gauge) {
					var incoming = gauge.id === 'throughputInSummary';
					var rateKey = incoming ? 'rxBps' : 'txBps';
					var totalKey = incoming ? 'rx' : 'tx';
					var total = summaries['*'] || {};
					gauge.querySelector('meter').value = Number(total[rateKey]) || 0;
					gauge.querySelector('.throughput-rate').textContent = throughputBytes(total[rateKey], '/s');

					var table = document.getElementById(gauge.id + 'Table');
					if (!table)
						return;
					table.querySelectorAll('tr[data-iface]').forEach(function(row) {
						var summary = summaries[row.dataset.iface];
						if (!summary)
							return;
						row.querySelector('.summary-total').textContent = throughputBytes(summary[totalKey]);
						row.querySelector('.summary-speed').textContent = throughputBytes(summary[rateKey], '/s');
					});
				});
			})
			.catch(function() {});
	}, 1000);
});
