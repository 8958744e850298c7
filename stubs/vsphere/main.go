// Stand-in for a vSphere server (ESX host or vCenter) for the VMware monitors' tests and trial runs.
// It is a small launcher over the govmomi simulator library from Debian's golang-github-vmware-govmomi-dev;
// the simulator does the work, this file only starts it on 127.0.0.1 with TLS and a fixed login and carries
// three compatibility shims for the yavijava 6.0 client of the agent:
//  1. the vSphere 6.5-only fields the simulator sends are dropped (a real 6.0 server never sends them and
//     yavijava 6.0 fails on any field it does not know);
//  2. QueryPerf returns the samples of the requested window (the simulator caps them at an unset MaxSample,
//     i.e. none), -1 for counters it has no data for, as a real host does, and keeps 0 samples (the
//     simulator's XML encoder leaves out every 0 of a series);
//  3. ManagedObjectReference values are written with type= before xsi:type, as a real server does (yavijava
//     reads the first attribute named "type").
//
// Build (offline):  cd stubs/vsphere && GO111MODULE=off GOPATH=/usr/share/gocode go build -o /tmp/vsphere-sim .
// Run:              /tmp/vsphere-sim -model esx|vpx -port 0 -user root -pass secret
// It prints "LISTENING 127.0.0.1:<port>" once it serves https://127.0.0.1:<port>/sdk and runs until killed
// (with -watch-stdin also until its stdin is closed, so it ends with the test JVM that started it).
package main

import (
	"bytes"
	"crypto/tls"
	"flag"
	"fmt"
	"io"
	"io/ioutil"
	"log"
	"math"
	"net/http"
	"net/url"
	"os"
	"regexp"
	"strconv"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/esx"
	"github.com/vmware/govmomi/simulator/vpx"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// perfManager replaces the simulator's PerformanceManager in the registry; only QueryPerf differs.
type perfManager struct {
	simulator.PerformanceManager
}

func (p *perfManager) QueryPerf(ctx *simulator.Context, req *types.QueryPerf) soap.HasFault {
	for i := range req.QuerySpec {
		if req.QuerySpec[i].MaxSample <= 0 {
			req.QuerySpec[i].MaxSample = math.MaxInt32
		}
	}
	res := p.PerformanceManager.QueryPerf(ctx, req)
	body, ok := res.(*methods.QueryPerfBody)
	if !ok || body.Res == nil {
		return res
	}
	data := vpx.MetricData
	if simulator.Map.IsESX() {
		data = esx.MetricData
	}
	for _, base := range body.Res.Returnval {
		em, ok := base.(*types.PerfEntityMetric)
		if !ok {
			continue
		}
		for _, s := range em.Value {
			series, ok := s.(*types.PerfMetricIntSeries)
			if !ok {
				continue
			}
			noData := len(data[em.Entity.Type][series.Id.CounterId]) == 0
			for j := range series.Value {
				if noData {
					series.Value[j] = -1
				} else if series.Value[j] == 0 {
					series.Value[j] = zeroMark
				}
			}
		}
	}
	return res
}

// dropNewerFields removes what the 6.5 schema added to the host configuration.
func dropNewerFields() {
	for _, e := range simulator.Map.All("HostSystem") {
		h, ok := e.(*simulator.HostSystem)
		if !ok || h.Config == nil {
			continue
		}
		h.Config.DeploymentInfo = nil
		h.Config.GraphicsConfig = nil
		if h.Config.StorageDevice != nil {
			for _, lun := range h.Config.StorageDevice.ScsiLun {
				if disk, ok := lun.(*types.HostScsiDisk); ok {
					disk.ScsiDiskType = ""
				}
			}
		}
		for j := range h.Config.IoFilterInfo {
			h.Config.IoFilterInfo[j].Type = ""
		}
	}
}

// zeroMark stands for a 0 sample until the response is written; morOrder turns it back into 0.
const zeroMark = math.MinInt64 + 20200

var zeroValue = []byte("<value>" + strconv.FormatInt(zeroMark, 10) + "</value>")

// A start tag with a plain type= attribute after others, e.g.
// <val xmlns:XMLSchema-instance="..." XMLSchema-instance:type="ManagedObjectReference" type="Folder">.
var morAttrs = regexp.MustCompile(`<([A-Za-z0-9_:]+)((?: [A-Za-z0-9_:.-]+="[^"]*")+?) type="([^"]*)"`)

type bufferedWriter struct {
	header http.Header
	status int
	body   bytes.Buffer
}

func (w *bufferedWriter) Header() http.Header         { return w.header }
func (w *bufferedWriter) Write(b []byte) (int, error) { return w.body.Write(b) }
func (w *bufferedWriter) WriteHeader(status int)      { w.status = status }

// morOrder writes type= before xsi:type in every SOAP response (and restores the 0 samples of QueryPerf).
func morOrder(next http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		bw := &bufferedWriter{header: w.Header(), status: http.StatusOK}
		next.ServeHTTP(bw, r)
		out := morAttrs.ReplaceAll(bw.body.Bytes(), []byte(`<$1 type="$3"$2`))
		out = bytes.ReplaceAll(out, zeroValue, []byte("<value>0</value>"))
		w.Header().Set("Content-Length", strconv.Itoa(len(out)))
		w.WriteHeader(bw.status)
		_, _ = w.Write(out)
	})
}

func main() {
	model := flag.String("model", "esx", "esx (a standalone host) or vpx (a vCenter)")
	port := flag.Int("port", 0, "port on 127.0.0.1 (0: any free port)")
	user := flag.String("user", "root", "login user")
	pass := flag.String("pass", "secret", "login password")
	trace := flag.Bool("trace", false, "write the SOAP traffic to stderr")
	watchStdin := flag.Bool("watch-stdin", false, "exit when stdin is closed")
	flag.Parse()

	var m *simulator.Model
	switch *model {
	case "esx":
		m = simulator.ESX()
	case "vpx":
		m = simulator.VPX()
		m.Pool = 1
	default:
		log.Fatalf("unknown model %q", *model)
	}
	sc := &m.ServiceContent
	sc.VStorageObjectManager = nil
	sc.CryptoManager = nil
	sc.HostSpecManager = nil
	sc.HealthUpdateManager = nil
	sc.FailoverClusterConfigurator = nil
	sc.FailoverClusterManager = nil

	if err := m.Create(); err != nil {
		log.Fatal(err)
	}
	defer m.Remove()
	dropNewerFields()

	pm := simulator.Map.Get(*sc.PerfManager).(*simulator.PerformanceManager)
	simulator.Map.Put(&perfManager{*pm})

	simulator.Trace = *trace
	m.Service.TLS = new(tls.Config)
	m.Service.Listen = &url.URL{Host: "127.0.0.1:" + strconv.Itoa(*port), User: url.UserPassword(*user, *pass)}
	s := m.Service.NewServer()
	defer s.Close()
	// Set before the address is announced, so before any request arrives.
	s.Config.Handler = morOrder(s.Config.Handler)

	fmt.Printf("LISTENING %s\n", s.URL.Host)
	os.Stdout.Sync()
	if *watchStdin {
		_, _ = io.Copy(ioutil.Discard, os.Stdin)
		return
	}
	select {}
}
